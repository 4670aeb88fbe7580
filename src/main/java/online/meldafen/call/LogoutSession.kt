package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

import kotlinx.coroutines.sync.withLock

/**
 * Logs the current session out and resolves `{ok:true}`.
 *
 * Under the client lifecycle mutex: stops the sync, bumps the session generation and disposes the
 * session verifier first, so late sync or verifier callbacks can't reach the client being dropped.
 * The client is then unpublished, `myUserId` and the current session are cleared, and the
 * server-side `Client.logout()` is attempted best-effort (a failure is only logged). The client is
 * destroyed regardless, and the outcome is reported via `noteClientDestroy`.
 *
 * Errors outside the best-effort steps are rethrown to the caller.
 */
internal suspend fun MatrixRustNative.logoutSession(promise: Promise) {
    MatrixRustNative.clientLifecycleMutex.withLock {
        stopSyncCoreLocked(true)
        MatrixRustNative.bumpSessionGeneration()
        MatrixRustNative.disposeSessionVerifier()

        // Captured before publishClient(null, null) clears the shared reference; afterwards c is
        // the only handle left to log out and destroy.
        val c = MatrixRustNative.client

        MatrixRustNative.publishClient(null, null)
        MatrixRustNative.myUserId = null
        MatrixRustNative.clearCurrentSession()

        if (c != null) {
            // A failed or offline server logout must not block local teardown.
            runCatching { c.logout() }
                .onFailure { Log.w(TAG, "logout: server logout failed (client dropped anyway): ${it.message}") }
            // Destroy comes after logout because logout is a call on c and needs the live client.
            try {
                c.destroy()
                MatrixRustNative.noteClientDestroy(true)
            } catch (t: Throwable) {
                MatrixRustNative.noteClientDestroy(false)
            }
        }

        Log.i(TAG, "logout: ok")
    }
    val res = Arguments.createMap()
    res.putBoolean("ok", true)
    promise.resolve(res)
}

private const val TAG = "MatrixRustNative"
