package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/** Tear down this room's Timeline subscription and release its reference. */
internal fun unsubscribeRoomTimeline(roomId: String, promise: Promise) {
            // The sub is taken out of the map first, so a repeated call gets null, closes nothing
            // and still resolves ok.
            val state = MatrixRustNative.removeTimelineSub(roomId)
            // Drop the room's accumulated items when its timeline closes.
            MatrixRustNative.clearTimelineItems(roomId)
            // Close the removed state's underlying resources. Only the sub that
            // was just taken out of the map is closed.
            if (state != null) {
                MatrixRustNative.closeTimelineSub(state)
            }
            val ok = Arguments.createMap()
            ok.putBoolean("ok", true)
            promise.resolve(ok)
        }
