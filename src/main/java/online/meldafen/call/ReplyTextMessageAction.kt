/*
 * Sends a plain-text reply to a given event through the room's timeline subscription and reports
 * the outcome on the bridge promise.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import org.gallarel.rustcomponents.sdk.MessageType
import org.gallarel.rustcomponents.sdk.TextMessageContent
import org.gallarel.rustcomponents.sdk.messageEventContentNew

internal class ReplyTextMessageAction(
  private val roomId: String,
  private val promise: Promise,
  private val body: String,
  private val eventId: String,
) {
  suspend operator fun invoke() {
    val state = MatrixRustNative.timelineSub(roomId)
    if (state == null) {
      promise.reject("MATRIX_RUST_NO_SUB", "no Timeline subscription for room")
      return
    }
    try {
      // Formatted is null, so only the plain body is sent, unlike the HTML reply action, which
      // passes both a plain and an HTML body.
      val content = messageEventContentNew(MessageType.Text(TextMessageContent(body = body, formatted = null)))
      state.timeline.sendReply(content, eventId)
      Log.i("MatrixRustNative", "replyTextMessage ok room=$roomId target=$eventId (rust, encrypted)")
      promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
    } catch (t: Throwable) {
      promise.reject("MATRIX_RUST_REPLY_FAILED", "rust-sdk replyTextMessage failed: ${t.message}", t)
    }
  }
}
