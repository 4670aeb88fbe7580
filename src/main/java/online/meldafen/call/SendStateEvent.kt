package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * Sends a raw state event via `room.sendStateEventRaw(eventType, stateKey, contentJson)` on the
 * room from the current room list => resolve({ ok, eventId }) | reject.
 */
internal suspend fun MatrixRustNative.sendStateEvent(
    promise: Promise,
    roomId: String,
    eventType: String,
    stateKey: String,
    contentJson: String,
) {
    // Failures from room lookup and from the send both reject with SEND_STATE_FAILED.
    try {
        val list = MatrixRustNative.currentRoomList()
        // A null list means no session is syncing, so this rejects rather than resolving ok:
        // false.
        if (list == null) {
            promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active roomList (login + startSync first)")
            return
        }
        val room = list.room(roomId)
        val eventId = room.sendStateEventRaw(eventType, stateKey, contentJson)
        val out = Arguments.createMap()
        out.putBoolean("ok", true)
        out.putString("eventId", eventId)
        promise.resolve(out)
    } catch (e: Throwable) {
        promise.reject("MATRIX_RUST_SEND_STATE_FAILED", "rust-sdk sendStateEventRaw failed: ${e.message}", e)
    }
}
