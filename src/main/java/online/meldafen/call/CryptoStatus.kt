package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import org.gallarel.rustcomponents.sdk.BackupState
import org.gallarel.rustcomponents.sdk.RecoveryState
import org.gallarel.rustcomponents.sdk.VerificationState

/**
 * Resolves [promise] with the recovery, verification and backup state of the active client's
 * encryption plus whether this is the last device. A failing `isLastDevice` read degrades to `null`;
 * any other failure rejects the promise. The encryption handle is always destroyed afterwards.
 */
suspend fun MatrixRustNative.cryptoStatus(promise: Promise) {
    val client = MatrixRustNative.client
    if (client == null) {
        promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active client (login first)")
        return
    }
    // Taken outside the try. If this throws, there is no handle to destroy, and the exception
    // leaves the function instead of rejecting.
    val encryption = client.encryption()
    try {
        // These when expressions must stay exhaustive over the SDK enums, so a new constant breaks
        // the build rather than mapping silently.
        val recovery =
            when (encryption.recoveryState()) {
                RecoveryState.ENABLED -> "enabled"
                RecoveryState.DISABLED -> "disabled"
                RecoveryState.INCOMPLETE -> "incomplete"
                RecoveryState.UNKNOWN -> "unknown"
            }
        val verification =
            when (encryption.verificationState()) {
                VerificationState.VERIFIED -> "verified"
                VerificationState.UNVERIFIED -> "unverified"
                VerificationState.UNKNOWN -> "unknown"
            }
        val backup =
            when (encryption.backupState()) {
                BackupState.ENABLED -> "enabled"
                BackupState.RESUMING -> "resuming"
                BackupState.ENABLING -> "enabling"
                BackupState.DOWNLOADING -> "downloading"
                BackupState.CREATING -> "creating"
                BackupState.DISABLING -> "disabling"
                BackupState.UNKNOWN -> "unknown"
            }
        // Nullable: an SDK read can throw; that field degrades to JS null, the rest still resolve.
        val isLastDevice: Boolean? =
            try {
                encryption.isLastDevice()
            } catch (t: Throwable) {
                Log.w("MatrixRustNative", "getCryptoStatus: isLastDevice failed (non-fatal): ${t.message}")
                null
            }
        val out = Arguments.createMap()
        out.putString("recoveryState", recovery)
        out.putString("verificationState", verification)
        out.putString("backupState", backup)
        // putNull keeps the key present, so JS reads null rather than a missing field.
        if (isLastDevice == null) out.putNull("isLastDevice") else out.putBoolean("isLastDevice", isLastDevice)
        Log.i("MatrixRustNative", "getCryptoStatus: recovery=$recovery verify=$verification backup=$backup lastDevice=$isLastDevice")
        promise.resolve(out)
    } catch (t: Throwable) {
        promise.reject("MATRIX_RUST_CRYPTO_STATUS_FAILED", "getCryptoStatus failed: ${errDetail(t)}", t)
    } finally {
        try {
            encryption.destroy()
        } catch (_: Throwable) {
        }
    }
}
