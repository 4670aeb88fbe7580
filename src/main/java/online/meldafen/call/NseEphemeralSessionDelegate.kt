package online.meldafen.call

import org.gallarel.rustcomponents.sdk.ClientSessionDelegate
import org.gallarel.rustcomponents.sdk.Session
import org.gallarel.rustcomponents.sdk.SlidingSyncVersion

/// Session delegate for the ephemeral NSE Client. It hands back one Session built from the
/// constructor values (no keychain read), and persists nothing.
class NseEphemeralSessionDelegate(
    private val homeserver: String,
    private val accessToken: String,
    private val userId: String,
    private val deviceId: String,
) : ClientSessionDelegate {

    @Suppress("DEPRECATION")
    override fun retrieveSessionFromKeychain(userId: String): Session {
        // A request for any other user throws rather than handing this account's token to a
        // different user.
        if (userId != this.userId) {
            throw RuntimeException("nse ephemeral session userId mismatch ($userId != ${this.userId})")
        }
        // Refresh token and OIDC data are null, so this session cannot be refreshed; it lives only
        // as long as the access token.
        return Session(
            accessToken = accessToken,
            refreshToken = null,
            userId = this.userId,
            deviceId = deviceId,
            homeserverUrl = homeserver,
            oidcData = null,
            slidingSyncVersion = SlidingSyncVersion.NATIVE,
        )
    }

    override fun saveSessionInKeychain(session: Session) {
        // Nothing to persist.
    }

    companion object {
        private const val TAG = "MatrixRustNative"
    }
}
