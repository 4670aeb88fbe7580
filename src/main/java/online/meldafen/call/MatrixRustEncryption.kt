package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

import kotlinx.coroutines.CompletableDeferred

import org.gallarel.rustcomponents.sdk.Client
import org.gallarel.rustcomponents.sdk.Encryption
import org.gallarel.rustcomponents.sdk.SessionVerificationEmoji

/*
 * Encryption and verification of MatrixRustNative: the session verifier with the module's
 * VerifyDelegate, the verify state JS reads, and the single backup waiter of a session.
 */

/** Registers a new [MatrixRustNative.VerifyDelegate] with the session verifier of [c]. */
internal fun MatrixRustNative.registerSessionVerifier(c: Client) {
    val v = c.getSessionVerificationController()
    val d = VerifyDelegate()
    synchronized(MatrixRustNative.verifyLock) {
        MatrixRustNative.sessionVerifier = v
        MatrixRustNative.verifyDelegate = d
    }
    v.setDelegate(d)
}

fun MatrixRustNative.Companion.setVerifyState(phase: String, emojis: List<SessionVerificationEmoji>?, error: String?) {
    synchronized(verifyLock) {
        verifyPhase = phase
        verifyEmojis = emojis
        verifyError = error
    }
    diag("[verify] phase $phase" + (error?.let { ": $it" } ?: ""))
}

/** Forgets the verify state and the delegate; call with verifyLock held. */
internal fun MatrixRustNative.Companion.clearVerifyStateLocked() {
    verifyDelegate = null
    verifyPhase = ""
    verifyEmojis = null
    verifyError = null
    verifyRequesterUserId = ""
    verifyRequesterFlowId = ""
}

/** The verify state for JS: `{phase, flowId, userId, emojis: [{symbol, description}], error}`. */
fun MatrixRustNative.Companion.verifyStateMap(): WritableMap = synchronized(verifyLock) {
    val emojis = Arguments.createArray()
    verifyEmojis?.forEach { e ->
        emojis.pushMap(Arguments.createMap().apply {
            putString("symbol", e.symbol)
            putString("description", e.description)
        })
    }
    Arguments.createMap().apply {
        putString("phase", verifyPhase)
        putString("flowId", verifyRequesterFlowId)
        putString("userId", verifyRequesterUserId)
        putArray("emojis", emojis)
        putString("error", verifyError)
    }
}

/**
 * The backup waiter of [gate]: waits for the steady state, then releases the encryption handle and
 * the store holder its creator entered, drops the gate if it is still the current one and settles
 * it for every caller sharing it.
 */
internal suspend fun MatrixRustNative.runBackupWaiter(encryption: Encryption, gate: CompletableDeferred<Result<Unit>>) {
    val result = try {
        encryption.waitForBackupUploadSteadyState(WaitForBackupUploadSteadyStateListener())
        Result.success(Unit)
    } catch (t: Throwable) {
        Result.failure(t)
    }
    try { encryption.destroy() } catch (_: Throwable) {}
    MatrixRustNative.exitStoreHolder()
    synchronized(MatrixRustNative.backupWaitLock) {
        if (MatrixRustNative.backupWaitGate === gate) MatrixRustNative.backupWaitGate = null
    }
    gate.complete(result)
}
