/*
 * Sends an HTML-formatted reply to a given event through the room's existing timeline
 * subscription, then resolves the bridge promise with an ok map or rejects it with a code.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import org.gallarel.rustcomponents.sdk.messageEventContentFromHtml

internal class ReplyHtmlMessageAction(
  private val roomId: String,
  private val promise: Promise,
  private val body: String,
  private val htmlBody: String,
  private val eventId: String,
) {
  suspend operator fun invoke() {
    val state = MatrixRustNative.timelineSub(roomId)
    // Without a subscription there is no timeline to send on, so the promise is rejected and
    // nothing is sent.
    if (state == null) {
      promise.reject("MATRIX_RUST_NO_SUB", "no Timeline subscription for room")
      return
    }
    try {
      val content = messageEventContentFromHtml(body, htmlBody)
      state.timeline.sendReply(content, eventId)
      Log.i("MatrixRustNative", "replyHtmlMessage ok room=$roomId target=$eventId (rust, encrypted)")
      promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
    } catch (t: Throwable) {
      promise.reject("MATRIX_RUST_REPLY_HTML_FAILED", "rust-sdk replyHtmlMessage failed: ${t.message}", t)
    }
  }
}
