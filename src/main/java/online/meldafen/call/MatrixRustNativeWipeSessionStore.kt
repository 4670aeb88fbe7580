package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Runs wipeSessionStoreLocked under the client lifecycle mutex and resolves the promise with its
 * result. Any failure resolves with a wipeRefused map; cancellation rejects the promise and rethrows.
 */
internal suspend fun MatrixRustNative.wipeSessionStoreJob(promise: Promise, userId: String, deviceId: String) {
    val result: WritableMap = try {
        MatrixRustNative.clientLifecycleMutex.withLock {
            wipeSessionStoreLocked(userId, deviceId)
        }
    } catch (c: CancellationException) {
        try {
            promise.reject("MATRIX_RUST_CANCELLED", "wipeSessionStore cancelled")
        } catch (_: Throwable) {
        }
        throw c
    } catch (t: Throwable) {
        Log.w("MatrixRustNative", "wipeSessionStore: failed: ${errDetail(t)}")
        wipeRefused("error: ${errDetail(t)}")
    }
    promise.resolve(result)
}
