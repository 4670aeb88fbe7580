/*
 * Discards the current key of one room through the shared client, releases the room handle, and
 * resolves the promise with ok=true or rejects it with an error code.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.sync.withLock

/**
 * discardRoomKey: сбрасывает текущий ключ комнаты `roomId`.
 * Выполняется под clientLifecycleMutex, чтобы `client` не сменился во время вызова.
 */
internal suspend fun MatrixRustNative.discardRoomKeyJob(promise: Promise, roomId: String) {
  // withLock is inline, so the early returns below leave the whole function, and the mutex is
  // released on every path.
  MatrixRustNative.clientLifecycleMutex.withLock {
    val c = MatrixRustNative.client
    if (c == null) {
      promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active client")
      return
    }
    val room = c.getRoom(roomId)
    if (room == null) {
      promise.reject("MATRIX_RUST_ROOM_NOT_FOUND", "room not found: $roomId")
      return
    }
    try {
      room.discardRoomKey()
      Log.i("MatrixRustNative", "discardRoomKey ok room=$roomId")
      val out = Arguments.createMap()
      out.putBoolean("ok", true)
      promise.resolve(out)
    } catch (t: Throwable) {
      promise.reject("MATRIX_RUST_DISCARD_ROOM_KEY_FAILED", "discardRoomKey failed: ${errDetail(t)}", t)
    } finally {
      // Ошибки освобождения комнаты игнорируются.
      try {
        // This runs after both success and failure, so each room handle returned by getRoom is
        // released exactly once.
        room.destroy()
      } catch (e: Throwable) {
      }
    }
  }
}
