/*
 * Sends an event of any type with raw JSON content through a room looked up in the active room
 * list, then resolves with a map holding ok true; a missing list or a failed lookup or send
 * rejects with a code.
 */
package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * Custom event send via room.sendRaw (bypasses the timeline path). The
 * content is passed through as a JSON string.
 */
internal suspend fun MatrixRustNative.sendRaw(
  promise: Promise,
  roomId: String,
  eventType: String,
  contentJson: String,
) {
  // A null list means login and sync have not started, so nothing is sent.
  val list = MatrixRustNative.currentRoomList()
  if (list == null) {
    promise.reject(
      "MATRIX_RUST_NOT_LOGGED_IN",
      "no active roomList (login + startSync first)",
    )
    return
  }
  try {
    val room = list.room(roomId)
    room.sendRaw(eventType, contentJson)
  } catch (e: Throwable) {
    promise.reject("MATRIX_RUST_SEND_RAW_FAILED", "rust-sdk sendRaw failed: ${e.message}", e)
    return
  }
  // Resolving has its own try, so a failure here is rejected under the same code as a failed send.
  try {
    promise.resolve(
      Arguments.createMap().apply { putBoolean("ok", true) },
    )
  } catch (e: Throwable) {
    promise.reject("MATRIX_RUST_SEND_RAW_FAILED", "rust-sdk sendRaw failed: ${e.message}", e)
  }
}
