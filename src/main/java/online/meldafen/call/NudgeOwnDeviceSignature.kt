/*
 * Under the client lifecycle lock, reads the encryption verification state and whether the user's
 * own identity is verified, applies the recovery key with recoverAndFixBackup, then reads the
 * state again. The promise resolves with both states, or rejects with MATRIX_RUST_NUDGE_FAILED.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.sync.withLock

/** Повторно применяет ключ восстановления (`recoverAndFixBackup`) к текущей сессии.
 *
 *  Возвращает состояние верификации до и после вызова и признак того, что
 *  собственная identity пользователя верифицирована (`ownVerified`). */
internal suspend fun MatrixRustNative.nudgeOwnDeviceSignature(
  promise: Promise,
  recoveryKey: String,
) {
  // The null check and early return happen inside the lock, so the client checked here is the one
  // used for the whole call.
  MatrixRustNative.clientLifecycleMutex.withLock {
    val active = MatrixRustNative.client
    if (active == null) {
      promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active client")
      return
    }
    val enc = active.encryption()
    try {
      enc.waitForE2eeInitializationTasks()
      val userId = active.userId()
      val before = enc.verificationState().toString()
      var ownVerified = false
      // ownVerified is read before recoverAndFixBackup, so it reports the identity as it was
      // before the key was applied, unlike "after".
      val identity = enc.userIdentity(userId, true)
      if (identity != null) {
        try {
          ownVerified = identity.isVerified()
        } finally {
          // Errors from destroy are swallowed so they cannot hide the result or exception of
          // isVerified.
          try {
            identity.destroy()
          } catch (_: Throwable) {
          }
        }
      }
      enc.recoverAndFixBackup(recoveryKey)
      val after = enc.verificationState().toString()
      Log.i("MatrixRustNative", "nudgeOwnDeviceSignature: vs $before -> $after ownVerified=$ownVerified")
      promise.resolve(
        Arguments.createMap().apply {
          putBoolean("ok", true)
          putString("before", before)
          putString("after", after)
          putBoolean("ownVerified", ownVerified)
        },
      )
    } catch (error: Throwable) {
      Log.w("MatrixRustNative", "nudgeOwnDeviceSignature failed: ${errDetail(error)}")
      promise.reject("MATRIX_RUST_NUDGE_FAILED", "nudge failed: ${errDetail(error)}", error)
    } finally {
      try {
        // enc is destroyed on both the success and rejection paths.
        enc.destroy()
      } catch (_: Throwable) {
      }
    }
  }
}
