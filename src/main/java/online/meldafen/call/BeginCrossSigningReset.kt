/*
 * Starts a cross-signing identity reset and tells JS whether approval is needed, and at which URL.
 * All of this runs while holding clientLifecycleMutex. Any pending reset handle is destroyed
 * first. For the OAuth auth type, the new handle is stored in shared MatrixRustNative state,
 * tagged with the current session generation. UIA, unknown auth types and thrown errors destroy
 * the handle, reset the handle and flow generations to -1, and reject the promise.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.sync.withLock
import org.gallarel.rustcomponents.sdk.CrossSigningResetAuthType
import org.gallarel.rustcomponents.sdk.IdentityResetHandle

/**
 * Начало сброса кросс-подписи: определить метод авторизации сброса ключей
 * и сообщить JS, нужно ли подтверждение (и по какому URL).
 */
internal suspend fun beginCrossSigningReset(promise: Promise, mrn: MatrixRustNative) {
    MatrixRustNative.clientLifecycleMutex.withLock {
        // Without a client the promise is rejected before any reset state is touched.
        val c = MatrixRustNative.client ?: return promise.reject(
            "MATRIX_RUST_NOT_LOGGED_IN", "no active client")
        // Закрыть handle предыдущего незавершённого сброса.
        MatrixRustNative.identityResetHandle?.let { old ->
            try {
                old.destroy()
            } catch (ignored: Throwable) {
                // best-effort
            }
            MatrixRustNative.identityResetHandle = null
            MatrixRustNative.identityResetHandleGeneration = -1L
        }
        val gen = MatrixRustNative.currentSessionGeneration()
        // resetFlowGeneration records which session started this flow; -1 is the value the failure
        // paths use for "no active flow".
        MatrixRustNative.resetFlowGeneration = gen
        val enc = c.encryption()
        try {
            // Pending E2EE initialization tasks must finish before resetIdentity is called.
            enc.waitForE2eeInitializationTasks()
            val handle = enc.resetIdentity()
            // A null handle means the reset needs no approval. The handle fields are cleared, but
            // resetFlowGeneration keeps gen.
            if (handle == null) {
                // Подтверждение не требуется.
                MatrixRustNative.identityResetHandle = null
                MatrixRustNative.identityResetHandleGeneration = -1L
                MatrixRustNative.identityResetExpected = false
                Log.i("MatrixRustNative", "beginCrossSigningReset: handle=null, no approval (flowGen=$gen)")
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("needsApproval", false)
                    putString("approvalUrl", "")
                })
                return
            }
            // Only OAuth keeps the handle alive for a later step, with identityResetExpected set
            // to true.
            when (val auth = handle.authType()) {
                is CrossSigningResetAuthType.OAuth -> {
                    MatrixRustNative.identityResetHandle = handle
                    MatrixRustNative.identityResetHandleGeneration = gen
                    MatrixRustNative.identityResetExpected = true
                    Log.i("MatrixRustNative", "beginCrossSigningReset: OAuth approval needed (gen=$gen)")
                    promise.resolve(Arguments.createMap().apply {
                        putBoolean("needsApproval", true)
                        putString("approvalUrl", auth.info.approvalUrl)
                    })
                }
                is CrossSigningResetAuthType.Uiaa -> {
                    Log.w("MatrixRustNative", "beginCrossSigningReset: UIA unsupported — reject")
                    rejectResetAuth(handle, promise, "MATRIX_RUST_UIAA_UNSUPPORTED",
                        "cross-signing reset via UIA not supported")
                }
                else -> {
                    Log.w("MatrixRustNative", "beginCrossSigningReset: unknown authType — reject")
                    rejectResetAuth(handle, promise, "MATRIX_RUST_RESET_AUTHTYPE_UNKNOWN",
                        "unknown cross-signing reset auth type")
                }
            }
        } catch (t: Throwable) {
            // Любая ошибка: сбросить состояние флоу и отклонить promise.
            MatrixRustNative.identityResetHandle?.let { h ->
                try {
                    h.destroy()
                } catch (ignored: Throwable) {
                }
            }
            MatrixRustNative.identityResetHandle = null
            MatrixRustNative.identityResetHandleGeneration = -1L
            MatrixRustNative.resetFlowGeneration = -1L
            Log.w("MatrixRustNative", "beginCrossSigningReset failed: ${mrn.errDetail(t)}")
            promise.reject("MATRIX_RUST_RESET_IDENTITY_FAILED",
                "rust-sdk resetIdentity failed: ${mrn.errDetail(t)}", t)
        } finally {
            // The encryption object is released in finally on both success and failure.
            try { enc.destroy() } catch (ignored: Throwable) {
                // best-effort
            }
        }
    }
}

/** Закрывает handle, сбрасывает состояние флоу сброса и отклоняет promise с кодом. */
private fun rejectResetAuth(
    handle: IdentityResetHandle, promise: Promise, code: String, message: String,
) {
    // Destroy errors are swallowed so that clearing the state and rejecting the promise still
    // happen.
    try { handle.destroy() } catch (ignored: Throwable) { /* best effort */ }
    MatrixRustNative.identityResetHandle = null
    MatrixRustNative.identityResetHandleGeneration = -1L
    MatrixRustNative.resetFlowGeneration = -1L
    promise.reject(code, message)
}
