/*
 * Stops sync while holding the client lifecycle mutex, passing false to stopSyncCoreLocked, and
 * resolves with ok set to true. Any throwable, including a cancellation, rejects with the
 * stop-sync code.
 */
package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

import kotlinx.coroutines.sync.withLock

class StopSyncTask(
    private val promise: Promise,
    private val mrn: MatrixRustNative,
) {
    suspend fun run() {
        try {
            MatrixRustNative.clientLifecycleMutex.withLock { mrn.stopSyncCoreLocked(false) }
            Log.i("MatrixRustNative", "stopSync: ok")
            promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
        } catch (t: Throwable) {
            promise.reject("MATRIX_RUST_STOPSYNC_FAILED", t.message, t)
        }
    }
}
