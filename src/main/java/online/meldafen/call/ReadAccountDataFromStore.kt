package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.util.concurrent.CancellationException

/**
 * Reads account data from the local rust-sdk store for each event type in [types].
 *
 * For each type, `client.accountData(type)` -> `String?`; absent keys become `null`.
 * A failing type is logged and skipped so one bad key cannot break the whole batch.
 * After all types are read, rejects `MATRIX_RUST_NOT_LOGGED_IN` if the client was swapped.
 */
internal suspend fun readAccountDataFromStore(
    types: ArrayList<String>,
    snap: MatrixRustNative.Companion.ClientAndEpoch,
    promise: Promise,
) {
    val out = Arguments.createMap()
    for (ty in types) {
        try {
            // A missing key maps to null, while a type that throws is left out of the map
            // entirely, so callers can tell the two apart.
            val raw: String? = snap.client.accountData(ty)
            if (raw != null) {
                out.putString(ty, raw)
            } else {
                out.putNull(ty)
            }
        } catch (e: CancellationException) {
            try {
                promise.reject("MATRIX_RUST_CANCELLED", "account data read cancelled")
            } catch (_: Throwable) {}
            throw e
        } catch (e: Throwable) {
            Log.w(
                "MatrixRustNative",
                "readAccountDataFromStore($ty) failed: ${e.message}",
            )
        }
    }
    // Reject if the client was swapped while reading.
    val now = MatrixRustNative.currentClientAndEpoch()
    // Both the epoch and the client instance must match the snapshot; results read from a replaced
    // client are dropped, not returned.
    if (now == null || now.clientEpoch != snap.clientEpoch || now.client !== snap.client) {
        promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active client (client changed during read)")
        return
    }
    promise.resolve(out)
}
