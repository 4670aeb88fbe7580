/*
 * Gives the Rust SDK its session store, backed by MatrixRustNative's in-process cache. On reload,
 * the SDK asks for a session and gets it rebuilt from the cached snapshot. After a token refresh,
 * the SDK hands back new tokens, which are saved only when this delegate's generation still
 * matches. JS is told only after that save succeeds.
 */
package online.meldafen.call

import android.util.Log
import org.gallarel.rustcomponents.sdk.ClientSessionDelegate
import org.gallarel.rustcomponents.sdk.Session
import org.gallarel.rustcomponents.sdk.SlidingSyncVersion

/**
 * generation is fixed when the delegate is built and sent with each token callback, so a delegate
 * left over from an earlier session cannot overwrite the current tokens.
 */
class RustSessionDelegate(private val generation: Long) : ClientSessionDelegate {
    companion object {
        private const val TAG = "MatrixRustNative"
    }
    override fun retrieveSessionFromKeychain(userId: String): Session {
        // Our "keychain" is MatrixRustNative's in-process session cache.
        // If no matching snapshot is cached, surface an error.
        val s = MatrixRustNative.currentSessionSnapshot()
            ?: throw RuntimeException("no cached session for $userId")
        if (s.userId != userId) {
            throw RuntimeException("cached session userId mismatch (${s.userId} != $userId)")
        }
        MatrixRustNative.appendDiag("sessionDelegate: retrieve (reload) for $userId")
        // The rebuilt session always uses native sliding sync, and its OAuth data comes from the
        // cached client id.
        return Session(
            s.accessToken,
            s.refreshToken,
            s.userId,
            s.deviceId,
            s.homeserver,
            MatrixRustNative.oauthDataString(s.oauthClientId),
            SlidingSyncVersion.NATIVE
        )
    }

    override fun saveSessionInKeychain(session: Session) {
        // SDK-initiated token refresh; callbacks that don't match the
        // current session generation are ignored.
        if (!MatrixRustNative.updateTokensFromDelegate(
                generation,
                session.homeserverUrl,
                session.accessToken,
                session.refreshToken,
                session.userId,
                session.deviceId,
            )
        ) {
            // Returning here keeps a stale callback from reaching JS.
            MatrixRustNative.appendDiag("sessionDelegate: STALE token callback (session mismatch/teardown) — ignored", Log.WARN)
            return
        }
        // If MatrixRustEvents.shared is null, the tokens stay saved but JS gets no notice.
        MatrixRustEvents.shared?.notifyTokensSaved(
            session.accessToken, session.refreshToken, session.userId, session.deviceId,
        )
        MatrixRustNative.appendDiag("sessionDelegate: SDK refreshed tokens — saved & notified JS")
    }
}
