/*
 * Edits the caption of an already-sent media event through the room's Rust SDK timeline and
 * settles a React Native Promise with the outcome. It first looks up the room's timeline
 * subscription and rejects at once if there is none. It then maps an empty caption to null, sends
 * the edit and resolves with {ok: true}, or rejects with the thrown error.
 */
package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

import org.gallarel.rustcomponents.sdk.EditedContent
import org.gallarel.rustcomponents.sdk.EventOrTransactionId

/**
 * Edit the caption on an existing media event
 * ([EditedContent.MediaCaption]). [newCaption] empty strips the caption.
 */
internal suspend fun MatrixRustNative.editMediaCaption(
    roomId: String,
    newCaption: String,
    targetEventId: String,
    promise: Promise,
) {
    // With no subscription the function rejects and returns, so no edit is attempted.
    val sub =
        MatrixRustNative.timelineSub(roomId) ?: return promise.reject(
            "MATRIX_RUST_NO_SUB",
            "no Timeline subscription for room",
        )
    // Empty caption → null (strip). Non-empty caption → sent as the new caption.
    val captionContent =
        if (newCaption.isEmpty()) {
            null
        } else {
            newCaption
        }
    try {
        // The target is addressed by event ID. Only the plain caption is set: the formatted
        // caption and the mentions are passed as null.
        sub.timeline.edit(
            EventOrTransactionId.EventId(targetEventId),
            EditedContent.MediaCaption(caption = captionContent, formattedCaption = null, mentions = null),
        )
        // Only the caption length is logged, not its text; a stripped caption logs captionLen=0.
        Log.i(
            "MatrixRustNative",
            "editMediaCaption ok room=$roomId target=$targetEventId captionLen=${newCaption.length} (rust, encrypted)",
        )
        val r: WritableMap = Arguments.createMap()
        r.putBoolean("ok", true)
        promise.resolve(r)
    } catch (e: Throwable) {
        promise.reject("MATRIX_RUST_EDIT_CAPTION_FAILED", "rust-sdk editMediaCaption failed: ${e.message}", e)
    }
}
