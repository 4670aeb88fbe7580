package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * Subscribe to ONE room's rust-sdk Timeline.
 *
 * Implementation lives in [MatrixRustNative.subscribeTimelineCore]; this
 * thin wrapper only maps the result and exceptions to the RN promise.
 */
internal suspend fun subscribeRoomTimeline(roomId: String, paginateCount: Double, promise: Promise) {
            try {
                // The JS number is truncated toward zero, so 20.9 becomes 20. The core returns
                // true when this room already had a subscription.
                val alreadySubscribed = MatrixRustNative.subscribeTimelineCore(roomId, paginateCount.toInt())
                val out = Arguments.createMap()
                out.putBoolean("ok", true)
                out.putBoolean("alreadySubscribed", alreadySubscribed)
                promise.resolve(out)
            } catch (e: MatrixRustNative.Companion.MissingRoomListException) {
                // This catch must stay above the Throwable catch. Otherwise a missing room list
                // would be reported as a generic subscribe failure instead of a not-logged-in
                // error.
                promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no roomList (login + startSync first)")
            } catch (t: Throwable) {
                promise.reject(
                    "MATRIX_RUST_SUBSCRIBE_TIMELINE_FAILED",
                    "rust-sdk subscribeRoomTimeline failed: ${t.message}",
                    t
                )
            }
        }
