/*
 * Starts sync under the client lifecycle mutex and reports the result map to the JS promise. If
 * the result is ok, it then restores typing leases and the desired timeline subscriptions. A
 * cancellation before resolving rejects with a cancelled code and is rethrown. A cancellation
 * after resolving is rethrown without touching the promise.
 */
package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Promise

import java.util.concurrent.CancellationException

class StartSyncTask(
    private val promise: Promise,
    private val mrn: MatrixRustNative,
) {
    suspend fun run() {
        // После resolve отмена уже не отклоняет промис.
        var resolved = false
        try {
            val mutex = MatrixRustNative.clientLifecycleMutex
            // The mutex is released before resolve, so both restore steps run without holding it.
            mutex.lock()
            val result = try {
                mrn.startSyncLocked()
            } catch (t: Throwable) {
                mutex.unlock()
                throw t
            }
            mutex.unlock()
            promise.resolve(result)
            // When ok is false, the restores are skipped and resolved stays false.
            if (!result.getBoolean("ok")) return
            resolved = true
            try {
                MatrixRustNative.restoreTypingLeases()
            } catch (t: Throwable) {
                // Cancellation is rethrown so the outer handler sees it, and since resolved is
                // true there, no reject follows.
                if (t is CancellationException) throw t
                MatrixRustNative.diag("startSync: restoreTypingLeases failed: ${t.message}", Log.WARN)
            }
            try {
                mrn.restoreDesiredTimelineSubs()
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                MatrixRustNative.diag("startSync: restoreDesiredTimelineSubs failed: ${t.message}", Log.WARN)
            }
        } catch (ce: CancellationException) {
            if (!resolved) {
                try {
                    promise.reject(
                        "MATRIX_RUST_CANCELLED", "startSync cancelled")
                } catch (ignored: Throwable) {
                }
            }
            throw ce
        } catch (t: Throwable) {
            // This catch only gets errors from before the restore steps, because those steps log
            // their own.
            promise.reject("MATRIX_RUST_SYNC_FAILED", "rust-sdk startSync failed: ${t.message}", t)
        }
    }
}
