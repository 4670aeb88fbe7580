/*
 * Replaces a room message's text and HTML bodies through the Rust SDK timeline, resolving with ok
 * true or rejecting with the SDK's error.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import org.gallarel.rustcomponents.sdk.EditedContent
import org.gallarel.rustcomponents.sdk.EventOrTransactionId
import org.gallarel.rustcomponents.sdk.messageEventContentFromHtml

internal suspend fun editHtmlMessage(roomId: String, promise: Promise, newBody: String, newHtmlBody: String, eventId: String) {
    // A timeline subscription for the room must already exist; without one, the edit is refused
    // before any SDK call.
    val entry = MatrixRustNative.timelineSub(roomId)
    if (entry == null) { promise.reject("MATRIX_RUST_NO_SUB", "no Timeline subscription for room"); return }
    try {
        val content = messageEventContentFromHtml(newBody, newHtmlBody)
        // The edit goes through the subscribed timeline and is keyed by the server event ID of the
        // message being replaced.
        entry.timeline.edit(EventOrTransactionId.EventId(eventId), EditedContent.RoomMessage(content))
        Log.i("MatrixRustNative", "editHtmlMessage ok room=$roomId target=$eventId (rust, encrypted)")
        val out = Arguments.createMap(); out.putBoolean("ok", true); promise.resolve(out)
    } catch (e: Throwable) {
        promise.reject("MATRIX_RUST_EDIT_HTML_FAILED", "rust-sdk editHtmlMessage failed: ${e.message}", e)
    }
}
