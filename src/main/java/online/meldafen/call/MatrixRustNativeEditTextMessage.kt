/*
 * Replaces the body of an existing text message through the room's Rust SDK timeline and settles a
 * React Native Promise with the outcome. The steps match the caption edit: look up the
 * subscription or reject, send the edit, then resolve with {ok: true} or reject on any Throwable.
 */
package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

import org.gallarel.rustcomponents.sdk.EditedContent
import org.gallarel.rustcomponents.sdk.EventOrTransactionId
import org.gallarel.rustcomponents.sdk.MessageType
import org.gallarel.rustcomponents.sdk.TextMessageContent
import org.gallarel.rustcomponents.sdk.messageEventContentNew

/**
 * Edit an existing text message ([EditedContent.RoomMessage]).
 */
internal suspend fun MatrixRustNative.editTextMessage(
    roomId: String,
    newBody: String,
    targetEventId: String,
    promise: Promise,
) {
    val sub =
        MatrixRustNative.timelineSub(roomId) ?: return promise.reject(
            "MATRIX_RUST_NO_SUB",
            "no Timeline subscription for room",
        )
    try {
        // newBody is sent as it is. Unlike the caption edit, an empty string gets no special
        // handling, and the second TextMessageContent argument is left null.
        sub.timeline.edit(
            EventOrTransactionId.EventId(targetEventId),
            EditedContent.RoomMessage(
                content = messageEventContentNew(MessageType.Text(TextMessageContent(newBody, null))),
            ),
        )
        Log.i("MatrixRustNative", "editTextMessage ok room=$roomId target=$targetEventId (rust, encrypted)")
        val r: WritableMap = Arguments.createMap()
        r.putBoolean("ok", true)
        promise.resolve(r)
    } catch (e: Throwable) {
        // Any Throwable from the edit call, native errors included, becomes a rejection carrying
        // the exception's message.
        promise.reject("MATRIX_RUST_EDIT_FAILED", "rust-sdk editTextMessage failed: ${e.message}", e)
    }
}
