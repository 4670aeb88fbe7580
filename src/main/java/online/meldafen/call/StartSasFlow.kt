/*
 * Waits, then starts SAS from this device only if the shared phase is still "accepted", meaning
 * the remote side has not begun SAS. Errors mark the verify state failed and are not rethrown.
 */
package online.meldafen.call

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

// After the delay, start SAS from this side if the request is still only accepted.
internal suspend fun startSasFlow(
    delayMs: Long,
    delegate: MatrixRustNative.VerifyDelegate,
    isResponder: Boolean,
    mrn: MatrixRustNative,
) {
    delay(delayMs)
    // The delegate may have been torn down during the delay.
    if (!delegate.alive()) return
    // The phase is read before taking the FFI mutex, so it can change before the start call.
    val phase = synchronized(MatrixRustNative.verifyLock) { MatrixRustNative.verifyPhase }
    if (phase != "accepted") {
        MatrixRustNative.diag("[verify] remote side started SAS (no fallback)")
        return
    }
    MatrixRustNative.diag("[verify] startSasVerification (" +
        (if (isResponder) "responder-prompt" else "initiator-fallback") + ")")
    try {
        MatrixRustNative.verifyFfiMutex.withLock {
            val verifier = synchronized(MatrixRustNative.verifyLock) {
                MatrixRustNative.sessionVerifier
            }
            // The verifier may have been cleared during the wait; if it is null, nothing is
            // started.
            verifier?.startSasVerification()
        }
    } catch (e: Throwable) {
        MatrixRustNative.setVerifyState("failed", null, "startSas: " + mrn.errDetail(e))
    }
}
