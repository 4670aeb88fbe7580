/*
 * Recovers end-to-end secrets with a recovery key while holding the client lifecycle mutex for the
 * whole call. It waits for encryption setup, runs recovery, then tries to enable backups. A backup
 * failure is only logged, and the promise still resolves { ok: true }. Any failure before that
 * rejects with MATRIX_RUST_RECOVER_FAILED. The encryption handle is destroyed on every path once
 * it has been obtained.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.sync.withLock

/** Recovers E2E secrets with the recovery key and enables backups, under the client lifecycle mutex. */
internal suspend fun MatrixRustNative.recoverWithKey(promise: Promise, recoveryKey: String) {
    MatrixRustNative.clientLifecycleMutex.withLock {
        val c = MatrixRustNative.client
        if (c == null) {
            promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active client")
            return
        }
        val enc = c.encryption()
        try {
            // Recovery starts only after pending E2EE initialization tasks have finished.
            enc.waitForE2eeInitializationTasks()
            enc.recoverAndFixBackup(recoveryKey)
            Log.i("MatrixRustNative", "recoverWithKey (recoverAndFixBackup): ok")
            try {
                enc.enableBackups()
                Log.i("MatrixRustNative", "enableBackups: ok")
            } catch (e: Throwable) {
                // The backup state is read only for the warning; if reading it also throws, the
                // log shows null.
                val st = try {
                    enc.backupState()
                } catch (_: Throwable) {
                    null
                }
                Log.w("MatrixRustNative", "enableBackups warn (recover сам ok, backupState=$st): ${errDetail(e)}")
            }
            val out = Arguments.createMap()
            out.putBoolean("ok", true)
            promise.resolve(out)
        } catch (e: Throwable) {
            Log.w("MatrixRustNative", "recoverWithKey failed: ${errDetail(e)}")
            promise.reject("MATRIX_RUST_RECOVER_FAILED", "recover failed: ${errDetail(e)}", e)
        } finally {
            try {
                enc.destroy()
            } catch (_: Throwable) {
            }
        }
    }
}
