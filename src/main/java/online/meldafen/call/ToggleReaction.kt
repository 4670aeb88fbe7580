package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import org.gallarel.rustcomponents.sdk.EventOrTransactionId

/**
 * Toggle a reaction on this account for [eventId] using the rust-sdk
 * `Timeline.toggleReaction(EventOrTransactionId.EventId)` API. Returns
 * `{ ok: true, added: <bool> }` where `added` reflects whether the reaction
 * was added (true) or removed (false).
 *
 * Requires the room's Timeline subscription; no-sub rejects.
 */
internal suspend fun toggleReaction(roomId: String, promise: Promise, eventId: String, key: String) {
            // A room with no subscription is rejected before any rust-sdk call, so no timeline is
            // opened here.
            val state = MatrixRustNative.timelineSub(roomId)
            if (state == null) {
                promise.reject("MATRIX_RUST_NO_SUB", "no Timeline subscription for room")
                return
            }
            try {
                // rust-sdk requires EventOrTransactionId (sealed: EventId /
                // TransactionId). We target a materialized event, so EventId.
                val added = state.timeline.toggleReaction(EventOrTransactionId.EventId(eventId), key)
                // Only success is logged here. On failure the throwable is attached to the
                // rejection instead.
                Log.i(
                    "MatrixRustNative",
                    "toggleReaction ok room=$roomId target=$eventId key=$key added=$added (rust)",
                )
                val ok = Arguments.createMap()
                ok.putBoolean("ok", true)
                ok.putBoolean("added", added)
                promise.resolve(ok)
            } catch (t: Throwable) {
                promise.reject(
                    "MATRIX_RUST_REACTION_FAILED",
                    "rust-sdk toggleReaction failed: ${t.message}",
                    t,
                )
            }
        }
