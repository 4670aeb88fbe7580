package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.sync.withLock

/**
 * Complete a pending cross-signing reset: reset the identity (if a reset handle
 * is held), then enable recovery and resolve with the new recovery key.
 */
internal suspend fun MatrixRustNative.completeCrossSigningResetAndEnableRecovery(promise: Promise) = with(MatrixRustNative) {
  // The lock is held for the whole flow, so the client and reset state cannot change between these
  // checks and the calls.
  clientLifecycleMutex.withLock {
    val c = client
    if (c == null) {
      promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active client")
      return@withLock
    }
    // The reset flow is only valid for the session it was begun in. A stale or
    // absent generation means the session changed in between (or no reset was
    // begun); never reset identities in that case, abort and clear instead.
    if (resetFlowGeneration == -1L || resetFlowGeneration != currentSessionGeneration()) {
      // Destroy failures are swallowed so the state below is still cleared and the promise still
      // rejected.
      runCatching { identityResetHandle?.destroy() }
      identityResetHandle = null
      identityResetHandleGeneration = -1L
      resetFlowGeneration = -1L
      Log.w("MatrixRustNative", "completeCrossSigningReset: stale/absent reset-flow (session changed) — abort")
      promise.reject(
        "MATRIX_RUST_RESET_STALE_SESSION",
        "reset flow from previous session (or no begin); abort"
      )
      return@withLock
    }
    val enc = c.encryption()
    try {
      val h = identityResetHandle
      if (h != null) {
        // Reset without an auth provider.
        h.reset(null)
        Log.i("MatrixRustNative", "completeCrossSigningReset: identity reset OK")
        runCatching { h.destroy() }
        identityResetHandle = null
        identityResetHandleGeneration = -1L
        identityResetExpected = false
      } else if (!identityResetExpected) {
        // No handle and no reset was expected: skip the reset and go on to enableRecovery.
        Log.i("MatrixRustNative", "completeCrossSigningReset: no handle (skip reset)")
      } else {
        // A reset was expected but its handle is gone (e.g. the client was rebuilt
        // mid-reset): abort before enableRecovery.
        Log.w(
          "MatrixRustNative",
          "completeCrossSigningReset: HANDLE LOST (client rebuilt mid-reset) — abort before enableRecovery"
        )
        promise.reject(
          "MATRIX_RUST_RESET_HANDLE_LOST",
          "identity reset handle lost (client was rebuilt mid-reset) — aborted before enableRecovery"
        )
        return@withLock
      }
      enc.waitForE2eeInitializationTasks()
      val listener = NoOpEnableRecoveryProgressListener()
      // The returned string is the new recovery key.
      val key = enc.enableRecovery(false, null, listener)
      // Only the key length is logged, never the key.
      Log.i("MatrixRustNative", "completeCrossSigningReset: enableRecovery OK (len=${key.length})")
      // Cleared only on success, so a repeated call without a new begin is rejected as stale.
      resetFlowGeneration = -1L
      val out = Arguments.createMap(); out.putString("recoveryKey", key)
      promise.resolve(out)
    } catch (e: Throwable) {
      // Any failure clears the handle and both generations, so a retry must begin a new reset
      // flow.
      runCatching { identityResetHandle?.destroy() }
      identityResetHandle = null
      identityResetHandleGeneration = -1L
      resetFlowGeneration = -1L
      Log.w("MatrixRustNative", "completeCrossSigningReset failed: ${errDetail(e)}")
      promise.reject("MATRIX_RUST_COMPLETE_RESET_FAILED", "rust-sdk complete reset failed: ${errDetail(e)}", e)
    } finally {
      // Runs on every path out of the try, including the handle-lost return, so the encryption
      // object is always destroyed once obtained.
      runCatching { enc.destroy() }
    }
  }
}
