package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal class PokeTokenRefreshTask(
    private val promise: Promise,
    private val mrn: MatrixRustNative,
) {

    /**
     * Best-effort probe: issues a tiny authenticated request with the current client so
     * the SDK gets a chance to refresh an expired access token.
     *
     * Resolves `{ ok: true }` when the request succeeds; rejects with
     * `MATRIX_RUST_POKE_FAILED` otherwise, or `MATRIX_RUST_NOT_LOGGED_IN` without a client.
     */
    suspend fun run() {
        // The shared client is read once at call time. The request below always uses this
        // instance, even if the shared client changes meanwhile.
        val client = MatrixRustNative.client
        if (client == null) {
            promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active client")
            return
        }
        try {
            // Tiny search request — not a create-room, not a heavy media op.
            client.searchUsers(client.userId(), 1uL)
            promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
        } catch (e: Throwable) {
            promise.reject("MATRIX_RUST_POKE_FAILED", mrn.errDetail(e), e)
        }
    }
}
