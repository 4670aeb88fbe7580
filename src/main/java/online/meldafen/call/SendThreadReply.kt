package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import org.gallarel.rustcomponents.sdk.DateDividerMode
import org.gallarel.rustcomponents.sdk.MessageType
import org.gallarel.rustcomponents.sdk.TextMessageContent
import org.gallarel.rustcomponents.sdk.Timeline
import org.gallarel.rustcomponents.sdk.TimelineConfiguration
import org.gallarel.rustcomponents.sdk.TimelineFilter
import org.gallarel.rustcomponents.sdk.TimelineFocus
import org.gallarel.rustcomponents.sdk.messageEventContentFromHtml
import org.gallarel.rustcomponents.sdk.messageEventContentNew
import uniffi.matrix_sdk_ui.TimelineReadReceiptTracking

/**
 * Sends a reply into a thread: opens a one-shot thread-focused Timeline on the room, sends the
 * html (or plain text when htmlBody is empty) content on it, then resolve({ ok }) | reject.
 * The one-shot Timeline is destroyed afterwards in either case.
 */
internal suspend fun MatrixRustNative.sendThreadReply(
    promise: Promise,
    roomId: String,
    threadRootEventId: String,
    htmlBody: String,
    body: String,
) {
    // This is checked outside the try, so a missing session rejects without creating a timeline.
    val list = MatrixRustNative.currentRoomList()
    if (list == null) {
        promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no active roomList (login + startSync first)")
        return
    }
    // The timeline is declared outside the try so finally can destroy it even when send throws. It
    // stays null if timelineWithConfiguration fails.
    var sandboxTimeline: Timeline? = null
    try {
        val room = list.room(roomId)
        // Thread-focused so the reply lands in threadRootEventId. Receipt tracking and UTD
        // reporting are off because this timeline lives for one send only.
        val config = TimelineConfiguration(
            focus = TimelineFocus.Thread(rootEventId = threadRootEventId),
            filter = TimelineFilter.All,
            internalIdPrefix = null,
            dateDividerMode = DateDividerMode.DAILY,
            trackReadReceipts = TimelineReadReceiptTracking.DISABLED,
            reportUtds = false,
        )
        val timeline = room.timelineWithConfiguration(config)
        sandboxTimeline = timeline
        // Empty htmlBody sends plain text. With html, body is still passed as the plain-text part.
        val content = if (htmlBody.isNotEmpty()) {
            messageEventContentFromHtml(body, htmlBody)
        } else {
            messageEventContentNew(MessageType.Text(TextMessageContent(body, null)))
        }
        // Any send failure skips the resolve and rejects with THREAD_REPLY_FAILED.
        timeline.send(content)
        Log.i("MatrixRustNative", "sendThreadReply ok room=$roomId threadRoot=$threadRootEventId (rust, encrypted)")
        val out = Arguments.createMap()
        out.putBoolean("ok", true)
        promise.resolve(out)
    } catch (e: Throwable) {
        promise.reject("MATRIX_RUST_THREAD_REPLY_FAILED", "rust-sdk sendThreadReply failed: ${e.message}", e)
    } finally {
        // Release the one-shot thread timeline; teardown errors are ignored.
        runCatching { sandboxTimeline?.destroy() }
    }
}
