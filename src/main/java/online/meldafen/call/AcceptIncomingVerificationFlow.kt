/*
 * Accepts a pending incoming verification request for a React Native caller, holding
 * verifyFfiMutex for the whole exchange so no other verifier call interleaves with it. Shared
 * fields are copied under verifyLock in short snapshots, and each check that fails rejects the
 * promise and returns early. On success the verifier is acknowledged and accepted; on an error the
 * shared state becomes failed before the promise is rejected.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.sync.withLock

// Accept an incoming device verification. Rejects when expectedFlowId no longer matches the pending request.
internal suspend fun acceptIncomingVerificationFlow(promise: Promise, expectedFlowId: String, mrn: MatrixRustNative) {
    MatrixRustNative.verifyFfiMutex.withLock {
        // The verifier is copied under verifyLock and then used outside it, so the lock is not
        // held during the native calls.
        val v = synchronized(MatrixRustNative.verifyLock) { MatrixRustNative.sessionVerifier }
        if (v == null) {
            promise.reject("MATRIX_RUST_NO_VERIFIER", "no active verification controller")
            return@withLock
        }
        // The requester user and flow are read in one block so they form a matching pair.
        val (fromUser, curFlow) = synchronized(MatrixRustNative.verifyLock) {
            MatrixRustNative.verifyRequesterUserId to MatrixRustNative.verifyRequesterFlowId
        }
        if (curFlow.isEmpty()) {
            promise.reject("MATRIX_RUST_NO_VERIFIER", "no pending incoming verification request")
            return@withLock
        }
        // An empty expectedFlowId skips this check; expected "A" against current "B" rejects as
        // stale without changing the verify state.
        if (expectedFlowId.isNotEmpty() && expectedFlowId != curFlow) {
            MatrixRustNative.diag("[verify] acceptIncomingVerification stale flow (expected=$expectedFlowId cur=$curFlow)", Log.WARN)
            promise.reject("MATRIX_RUST_VERIFY_STALE", "verification request is out of date")
            return@withLock
        }
        try {
            // Acknowledging happens only when the requester is known, but accepting runs either
            // way.
            if (fromUser.isNotEmpty()) v.acknowledgeVerificationRequest(fromUser, curFlow)
            v.acceptVerificationRequest()
            MatrixRustNative.diag("[verify] acceptIncomingVerification OK (from $fromUser)")
            promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
        } catch (e: Throwable) {
            MatrixRustNative.setVerifyState("failed", null, mrn.errDetail(e))
            promise.reject("MATRIX_RUST_VERIFY_ACCEPT_FAILED", "acceptIncomingVerification failed: ${mrn.errDetail(e)}", e)
        }
    }
}
