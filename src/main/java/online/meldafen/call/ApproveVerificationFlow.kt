/*
 * Approves an SAS verification once the user confirms the emoji match. The verifier call runs
 * under verifyFfiMutex so it does not overlap other verification calls. A failure here only logs
 * and rejects the promise; unlike the accept path, it does not set the shared verify state to
 * failed.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.sync.withLock

// Emoji matched: approve the SAS verification (sends the MAC).
internal suspend fun approveVerificationFlow(promise: Promise, mrn: MatrixRustNative) {
    MatrixRustNative.diag("[verify] approveVerification CALLED")
    MatrixRustNative.verifyFfiMutex.withLock {
        // A null verifier means no session is active, so the promise is rejected without any
        // native call.
        val v = synchronized(MatrixRustNative.verifyLock) { MatrixRustNative.sessionVerifier }
        if (v == null) {
            MatrixRustNative.diag("[verify] approveVerification: no controller")
            promise.reject("MATRIX_RUST_NO_VERIFIER", "no active verification")
            return@withLock
        }
        try {
            v.approveVerification()
            MatrixRustNative.diag("[verify] approveVerification OK (MAC sent)")
            promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
        } catch (e: Throwable) {
            MatrixRustNative.diag("[verify] approveVerification THREW: ${mrn.errDetail(e)}", Log.WARN)
            promise.reject("MATRIX_RUST_VERIFY_APPROVE_FAILED", "approveVerification failed: ${mrn.errDetail(e)}", e)
        }
    }
}
