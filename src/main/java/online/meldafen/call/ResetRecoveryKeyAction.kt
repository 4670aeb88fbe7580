/*
 * Generates a new recovery key through the logged-in client's encryption object and returns it to
 * JavaScript under the key recoveryKey.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.sync.withLock

internal class ResetRecoveryKeyAction(private val promise: Promise, private val mrn: MatrixRustNative) {
  suspend operator fun invoke() {
    // Runs under the shared client lifecycle mutex, so it is serialized with any other code that
    // takes the same lock.
    MatrixRustNative.clientLifecycleMutex.withLock {
      val client = MatrixRustNative.client ?: run {
        promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active client")
        return
      }
      val encryption = client.encryption()
      try {
        // Waits for the end-to-end encryption initialization tasks to finish before the key is
        // reset.
        encryption.waitForE2eeInitializationTasks()
        val key = encryption.resetRecoveryKey()
        // Only the key length is logged, never the key itself.
        Log.i("MatrixRustNative", "resetRecoveryKey: ok (key len=${key.length})")
        promise.resolve(Arguments.createMap().apply { putString("recoveryKey", key) })
      } catch (t: Throwable) {
        Log.w("MatrixRustNative", "resetRecoveryKey failed: ${mrn.errDetail(t)}")
        promise.reject("MATRIX_RUST_RESET_RECOVERY_KEY_FAILED",
          "resetRecoveryKey failed: ${mrn.errDetail(t)}", t)
      } finally {
        // Release the FFI handle right away; failures are ignored.
        try { encryption.destroy() } catch (_: Throwable) {}
      }
    }
  }
}
