package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * Enables recovery while holding the client lifecycle lock.
 *
 *   1. `encryption.waitForE2eeInitializationTasks()`
 *   2. `encryption.enableRecovery(true, ...)` — the returned recovery
 *      key is resolved to the caller.
 *
 * The encryption handle is destroyed afterwards in every case.
 */
internal suspend fun MatrixRustNative.enableRecovery(promise: Promise) {
    // The lock is held for the whole call, and the outer finally releases it on every path,
    // including the early return when no client exists.
    MatrixRustNative.clientLifecycleMutex.lock()
    try {
        val c =
            MatrixRustNative.client ?: return promise.reject(
                "MATRIX_RUST_NOT_LOGGED_IN",
                "no active client",
            )
        val enc = c.encryption()
        try {
            // Pending E2EE setup tasks finish before recovery is enabled.
            enc.waitForE2eeInitializationTasks()
            // No passphrase is set; the call waits for backups to upload before returning the key.
            val recoveryKey =
                enc.enableRecovery(
                    waitForBackupsToUpload = true,
                    passphrase = null,
                    progressListener =
                        NoOpEnableRecoveryProgressListener(),
                )
            // Logs the key length only, never the key itself.
            Log.i("MatrixRustNative", "enableRecovery: ok (key len=${recoveryKey.length})")
            val r: WritableMap = Arguments.createMap()
            r.putString("recoveryKey", recoveryKey)
            promise.resolve(r)
        } catch (e: Throwable) {
            Log.w("MatrixRustNative", "enableRecovery failed: ${errDetail(e)}")
            promise.reject(
                "MATRIX_RUST_ENABLE_RECOVERY_FAILED",
                "enableRecovery failed: ${errDetail(e)}",
                e,
            )
        } finally {
            // Failures while releasing the native handle are ignored.
            try {
                enc.destroy()
            } catch (e: Throwable) {
            }
        }
    } finally {
        MatrixRustNative.clientLifecycleMutex.unlock()
    }
}
