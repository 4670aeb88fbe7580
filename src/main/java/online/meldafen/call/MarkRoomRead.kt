package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

import org.gallarel.rustcomponents.sdk.ReceiptType

/**
 * Marks `roomId` as read with a `READ` receipt via `Room.markAsRead`.
 *
 * Rejects with `MATRIX_RUST_NOT_LOGGED_IN` when there is no active room list, and with
 * `MATRIX_RUST_MARK_READ_FAILED` when the room lookup or `markAsRead` fails; resolves `{ok:true}`
 * otherwise.
 */
internal suspend fun MatrixRustNative.markRoomRead(promise: Promise, roomId: String) {
    val roomList = MatrixRustNative.currentRoomList()
    if (roomList == null) {
        promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active roomList (login + startSync first)")
        return
    }
    try {
        // An unknown roomId throws here and is reported as MARK_READ_FAILED, not NOT_LOGGED_IN.
        val room = roomList.room(roomId)
        try {
            room.markAsRead(ReceiptType.READ)
        } finally {
            room.destroy()
        }
        val res = Arguments.createMap()
        res.putBoolean("ok", true)
        promise.resolve(res)
    } catch (e: Throwable) {
        promise.reject("MATRIX_RUST_MARK_READ_FAILED", "rust-sdk markAsRead failed: ${e.message}", e)
    }
}
