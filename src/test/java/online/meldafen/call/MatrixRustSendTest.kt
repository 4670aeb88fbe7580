/*
 * Drives the send paths end to end. These cover text, HTML, mentions, attachments, replies,
 * threads, raw and state events, edits, reactions, redactions and the send queue's error handling.
 * Each test starts with a subscribed timeline and the server's event count noted in base, so
 * sent() sees only the events Alice sends during the test. Outcomes are read in three places: on
 * the server as raw event content, in the timeline mirror, and in events pushed to JS (sendStatus,
 * sendQueueChanged and the queue banners carried by roomChanged). The last test holds the SDK's
 * send queue thread on a latch to observe the store holder count and the refused wipe while an
 * upload is in flight.
 */
package online.meldafen.call

import android.media.MediaMetadataRetriever
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.runBlocking
import org.gallarel.rustcomponents.sdk.FileInfo
import org.gallarel.rustcomponents.sdk.RoomEventRecord
import org.gallarel.rustcomponents.sdk.RoomSendQueueUpdate
import org.gallarel.rustcomponents.sdk.SendQueueRoomUpdateListener
import org.gallarel.rustcomponents.sdk.UploadParameters
import org.gallarel.rustcomponents.sdk.UploadSource
import org.gallarel.rustcomponents.sdk.messageEventContentFromHtml
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.util.concurrent.CountDownLatch

/** MatrixRustNative's sends, replies, edits, redactions, reactions and send queue, after login + startSync + subscribe. */
@RunWith(RobolectricTestRunner::class)
class MatrixRustSendTest : MatrixJsTest() {
    /**
     * Room created in setUp with Alice and Bob, already subscribed.
     */
    private lateinit var room: String
    /**
     * The app's cache dir, where the attachment files are written.
     */
    private lateinit var cache: File
    /**
     * Number of server events before the test, such as the room's creation events; sent() drops
     * them.
     */
    private var base = 0

    @Before
    fun setUpRoom() {
        // main is the app's context taken from MatrixJsTest.
        cache = main.cacheDir
        login()
        ok { mrn.startSync(it) }
        room = server.createRoom(alice, "Team", members = listOf(bob))
        ok { mrn.subscribeRoomTimeline(room, 0.0, it) }
        // Taken after the subscribe, so only what the test sends is counted.
        base = server.events(room).size
    }

    private fun items() = (call { mrn.getTimelineItems(room, it) }.value as ReadableArray).let { a -> List(a.size()) { a.getMap(it)!! } }
    private fun item(body: String) = items().firstOrNull { it.getString("body") == body }
    /**
     * Only remote messages count, so a local echo not yet confirmed by the server is left out.
     */
    private fun bodies() = items().filter { it.getString("kind") == "message" && it.getBoolean("isRemote") }.map { it.getString("body") }
    private fun sent() = server.events(room).drop(base).filter { it.sender == alice }
    /**
     * Matches on the content's body; optString returns "" for content without a body, so such
     * events match only an empty body.
     */
    private fun sent(body: String): RoomEventRecord? = sent().firstOrNull { JSONObject(it.content).optString("body") == body }
    /**
     * Fails the test through the non-null assertion if Alice sent no event with that body.
     */
    private fun content(body: String) = JSONObject(sent(body)!!.content)
    private fun named(name: String) = events.filter { it.first == name }.map { it.second as ReadableMap }
    /**
     * sendQueueChanged events filtered by their type field, such as "sendError" or "snapshot".
     */
    private fun queue(type: String) = named("sendQueueChanged").filter { it.getString("type") == type }
    /**
     * Latest sendStatus for one attachment kind, skipping "queue-enable-failed" entries so that
     * they never hide the send's outcome.
     */
    private fun status(kind: String) = named("sendStatus").lastOrNull { it.getString("kind") == kind && it.getString("phase") != "queue-enable-failed" }
    /**
     * The queue banners travel as roomChanged events whose roomId starts with "DEBUG:queue"; the
     * text after that prefix is the message checked below.
     */
    private fun banners() = named("roomChanged").mapNotNull { it.getString("roomId") }.filter { it.startsWith("DEBUG:queue") }

    /**
     * Writes size bytes so that the reported info.size can be checked; the contents do not matter.
     */
    private fun fileOf(name: String, size: Int) = File(cache, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    @Test
    fun textAndHtmlMessagesReachTheRoomAndTheMirror() {
        ok { mrn.sendTextMessage(room, "plain", it) }
        ok { mrn.sendHtmlMessage(room, "bold", "<b>bold</b>", it) }
        // The id array becomes the m.mentions.user_ids list on the server event.
        ok { mrn.sendHtmlMessageWithMentions(room, "hi Bob", "hi <a href=\"https://matrix.to/#/$bob\">Bob</a>", JavaOnlyArray.of(bob), it) }
        // Waits for both the server and the mirror, since the mirror lags behind the send.
        waitUntil("sent") { sent().size == 3 && bodies().size == 3 }
        assertEquals(listOf("plain", "bold", "hi Bob"), bodies())
        assertEquals("<b>bold</b>", content("bold").getString("formatted_body"))
        assertEquals("<b>bold</b>", item("bold")!!.getString("formattedBody"))
        assertEquals(bob, content("hi Bob").getJSONObject("m.mentions").getJSONArray("user_ids").getString(0))
        // A room with no timeline subscription rejects with MATRIX_RUST_NO_SUB.
        assertEquals("MATRIX_RUST_NO_SUB", call { mrn.sendTextMessage("!other:x", "lost", it) }.code)
    }

    @Test
    fun attachmentsUploadAndReportTheirSendStatus() {
        // A normalized send copy is claimed for the upload and deleted once it is sent.
        val copy = NormalizedSendCopies.newCopyFile(MatrixRustNative.appContext!!).apply { writeBytes(ByteArray(300)) }
        // Width 40 and height 30 go into the image info.
        ok { mrn.sendImage(room, copy.path, "image/png", 40.0, 30.0, it) }
        waitUntil("image") { status("image") != null }
        assertEquals("ok", status("image")!!.getString("phase"))
        // The copy goes after the status is sent, as the send's last step.
        waitUntil("copy deleted") { !copy.parentFile!!.exists() }
        // The image's body is the copy's file name.
        val image = content(copy.name)
        assertEquals("m.image", image.getString("msgtype"))
        assertEquals(40, image.getJSONObject("info").getInt("w"))
        // 300 is the number of bytes written into the copy.
        assertEquals(300, image.getJSONObject("info").getInt("size"))

        val doc = fileOf("report.pdf", 1000)
        ok { mrn.sendFile(room, doc.path, "application/pdf", it) }
        waitUntil("file") { status("file") != null }
        assertEquals("application/pdf", content("report.pdf").getJSONObject("info").getString("mimetype"))
        // A file the caller owns is left in place after its send, unlike the normalized copy.
        assertTrue(doc.exists())

        // Robolectric's MediaMetadataRetriever reads no file: the values it returns for this path are set here.
        val clip = fileOf("clip.mp4", 2000)
        // The 90 rotation makes the sent size portrait: 1920×1080 is reported as w=1080, h=1920,
        // with duration 4200 ms.
        mapOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1920", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "1080",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "90", MediaMetadataRetriever.METADATA_KEY_DURATION to "4200",
        ).forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(clip.path, k, v) }
        // The thumbnail is uploaded along with the video, giving info.thumbnail_url.
        val thumb = fileOf("clip.jpg", 100)
        ok { mrn.sendVideo(room, clip.path, "video/mp4", thumb.path, it) }
        waitUntil("video") { status("video") != null }
        val video = content("clip.mp4").getJSONObject("info")
        assertEquals(listOf(1080, 1920, 4200), listOf(video.getInt("w"), video.getInt("h"), video.getInt("duration")))
        assertTrue(video.has("thumbnail_url"))

        val voice = fileOf("voice.ogg", 500)
        // Waveform samples 0.0, 0.5 and 1.0 are sent as 0, 512 and 1024, each scaled by 1024.
        ok { mrn.sendVoiceMessage(room, voice.path, "audio/ogg", 3000.0, JavaOnlyArray.of(0.0, 0.5, 1.0), it) }
        waitUntil("voice") { status("voice") != null }
        assertEquals("[0,512,1024]", content("voice.ogg").getJSONObject("org.matrix.msc1767.audio").getJSONArray("waveform").toString())
        // All four attachments show up in the mirror in send order; the voice message is kind
        // "audio".
        waitUntil("mirror") { items().mapNotNull { it.getString("attachmentKind") } == listOf("image", "file", "video", "audio") }

        // One failure that is not recoverable: the send ends with phase "failed" and the server's
        // M_FORBIDDEN in the detail.
        server.failNextSends(1, false)
        ok { mrn.sendFile(room, doc.path, "application/pdf", it) }
        waitUntil("failed") { status("file")!!.getString("phase") == "failed" }
        assertTrue(status("file")!!.getString("detail")!!.contains("M_FORBIDDEN"))
        // A path with no file rejects the call itself instead of reporting a failed status.
        assertEquals("MATRIX_RUST_SEND_FAILED", call { mrn.sendFile(room, File(cache, "none").path, "text/plain", it) }.code)
    }

    @Test
    fun repliesThreadsRawAndStateEvents() {
        val root = server.postMessage(room, bob, "question")
        ok { mrn.replyTextMessage(room, root, "answer", it) }
        ok { mrn.replyHtmlMessage(room, root, "loud", "<b>loud</b>", it) }
        // The empty fourth argument is passed as it stands.
        ok { mrn.sendThreadReply(room, root, "in thread", "", it) }
        ok { mrn.sendRaw(room, "org.example.ping", """{"n":1}""", it) }
        // The state key is empty and the new event's id is returned.
        val stateId = ok { mrn.sendStateEvent(room, "m.room.topic", "", """{"topic":"news"}""", it) }.getString("eventId")
        // Five events: two replies, the thread reply, the raw event and the state event.
        waitUntil("sent") { sent().size == 5 }
        for (b in listOf("answer", "loud")) assertEquals(root, content(b).getJSONObject("m.relates_to").getJSONObject("m.in_reply_to").getString("event_id"))
        val thread = content("in thread").getJSONObject("m.relates_to")
        assertEquals(listOf("m.thread", root), listOf(thread.getString("rel_type"), thread.getString("event_id")))
        // The raw content reaches the server exactly as the JSON text passed in.
        assertEquals("""{"n":1}""", sent().single { it.type == "org.example.ping" }.content)
        assertEquals(stateId, sent().single { it.stateKey == "" && it.type == "m.room.topic" }.eventId)
        // The mirror exposes the reply target as inReplyToEventId.
        waitUntil("mirror") { item("answer")?.getString("inReplyToEventId") == root }
        // An unknown reply target rejects with MATRIX_RUST_REPLY_FAILED.
        assertEquals("MATRIX_RUST_REPLY_FAILED", call { mrn.replyTextMessage(room, "\$none", "x", it) }.code)
    }

    @Test
    fun editsRedactionsAndReactions() {
        // Posted by Alice through the server, so it counts as her own message and can be edited.
        val text = server.postMessage(room, alice, "draft")
        ok { mrn.editTextMessage(room, text, "final", it) }
        waitUntil("edited") { item("final") != null }
        ok { mrn.editHtmlMessage(room, text, "final!", "<i>final!</i>", it) }
        waitUntil("html edit") { item("final!")?.getString("formattedBody") == "<i>final!</i>" }
        val mxc = server.uploadMedia(ByteArray(10))
        val pic = server.postEvent(room, alice, "m.room.message", """{"msgtype":"m.image","body":"cat.png","url":"$mxc"}""")
        ok { mrn.editMediaCaption(room, pic, "a cat", it) }
        waitUntil("caption") { items().any { it.getString("attachmentCaption") == "a cat" } }
        // An empty caption removes the caption, so the mirror reports it as null.
        ok { mrn.editMediaCaption(room, pic, "", it) }
        waitUntil("stripped") { items().any { it.getString("attachmentKind") == "image" && it.isNull("attachmentCaption") } }
        // Editing Bob's message is refused with MATRIX_RUST_EDIT_FAILED.
        assertEquals("MATRIX_RUST_EDIT_FAILED", call { mrn.editTextMessage(room, server.postMessage(room, bob, "theirs"), "x", it) }.code)

        // The same key toggles: the first call adds the reaction and the second removes it.
        assertTrue(ok { mrn.toggleReaction(room, text, "👍", it) }.getBoolean("added"))
        waitUntil("reacted") { item("final!")?.getArray("reactions")?.size() == 1 }
        assertFalse(ok { mrn.toggleReaction(room, text, "👍", it) }.getBoolean("added"))
        waitUntil("unreacted") { item("final!")?.getArray("reactions")?.size() == 0 }

        // Redaction takes a mirror item id ("event:" plus the event id), not a bare event id.
        ok { mrn.redactTimelineItem(room, "event:$text", "typo", it) }
        // Checked right after the call resolves, without waiting, so the redaction is on the
        // server by then.
        assertTrue(server.events(room).single { it.eventId == text }.redacted)
        waitUntil("redacted") { items().any { it.getString("id") == "event:$text" && it.getString("kind") != "message" } }
        // A bare event id resolves with reason "bad-id" instead of rejecting.
        assertEquals("bad-id", (call { mrn.redactTimelineItem(room, text, null, it) }.value as ReadableMap).getString("reason"))
    }

    @Test
    fun recoverableSendErrorReenablesTheQueueAfterItsBackoff() {
        // One failure marked recoverable, which disables the queue for its backoff.
        server.failNextSends(1, true)
        ok { mrn.sendTextMessage(room, "retry me", it) }
        waitUntil("error") { queue("sendError").isNotEmpty() }
        // The transaction id of the one queued message, compared below with the snapshot and the
        // retry.
        val txn = queue("newLocalEvent").single().getString("transactionId")
        assertTrue(queue("sendError").single().getBoolean("isRecoverable"))
        // The banner names the error as recoverable.
        assertTrue(banners().single().endsWith("recoverable=true"))
        // The queue waits out its 5 s backoff; meanwhile a resnapshot finds the message still queued.
        assertEquals(null, sent("retry me"))
        // The call resolves true at once; the snapshot itself arrives later as a sendQueueChanged
        // event.
        assertEquals(true, call { mrn.resnapshotSendQueue(it) }.value)
        waitUntil("snapshot") { queue("snapshot").isNotEmpty() }
        // The snapshot maps each room to its queued transaction ids, here just the failed message.
        assertEquals(listOf(txn), queue("snapshot").single().getMap("rooms")!!.getArray(room)!!.toArrayList())
        // The 12 s limit leaves room for the 5 s backoff before the retry.
        waitUntil("re-enabled", 12_000) { sent("retry me") != null }
        waitUntil("sent event") { queue("sentEvent").isNotEmpty() }
        // The retry reuses the same transaction id.
        assertEquals(listOf(txn), queue("retryEvent").map { it.getString("transactionId") })
        // Once the queue is back, the last banner carries the re-enabled text.
        assertTrue(banners().last().contains("очередь включена обратно"))
    }

    @Test
    fun newLocalEventCutsTheBackoffAndUnrecoverableErrorsStay() {
        server.failNextSends(1, true)
        ok { mrn.sendFile(room, fileOf("first.pdf", 100).path, "application/pdf", it) }
        waitUntil("error") { queue("sendError").isNotEmpty() }
        val at = System.currentTimeMillis()
        ok { mrn.sendTextMessage(room, "second", it) }
        waitUntil("both sent") { sent("first.pdf") != null && sent("second") != null }
        // Both arrived within 4 s, shorter than the 5 s backoff, so the new local event re-enabled
        // the queue early.
        assertTrue(System.currentTimeMillis() - at < 4_000)
        // The attachment that failed recoverably and then arrived is reported as sent, not failed.
        waitUntil("file status") { status("file") != null }
        // The file produces one sendStatus, "ok", and no "failed" before it.
        assertEquals(listOf("ok"), named("sendStatus").map { it.getString("phase") }.filter { it != "queue-enable-failed" })

        // A failure that is not recoverable: the banner reports it, yet later sends still go out.
        server.failNextSends(1, false)
        ok { mrn.sendTextMessage(room, "rejected", it) }
        waitUntil("banner") { banners().any { it.contains("НЕвосстановимая") } }
        ok { mrn.sendTextMessage(room, "after", it) }
        waitUntil("after") { sent("after") != null }
        assertEquals(null, sent("rejected"))
        // The refused message stays in the mirror with a non-empty sendState instead of vanishing.
        assertTrue(item("rejected")!!.getString("sendState")!!.isNotEmpty())
    }

    @Test
    fun sendFenceRefusesAStaleSubscriptionAndTheStoreHolderIsLeft() {
        val old = MatrixRustNative.timelineSub(room)!!
        // The fence records the old subscription's subId, which goes stale with the resubscribe
        // below.
        val fence = MatrixRustNative.SendFence(room, old.subId)
        ok { mrn.unsubscribeRoomTimeline(room, it) }
        ok { mrn.subscribeRoomTimeline(room, 0.0, it) }
        val fresh = MatrixRustNative.timelineSub(room)!!
        val doc = fileOf("doc.txt", 10)
        val params = UploadParameters(UploadSource.File(doc.path), null, null, null)
        // A stale fence refuses the send whichever sub is passed, the old one or the fresh one.
        for (sub in listOf(old, fresh)) {
            assertTrue(runCatching { runBlocking { mrn.sendTextMessageHandle(fence, room, sub, messageEventContentFromHtml("x", "x")) } }.isFailure)
            assertTrue(runCatching { mrn.sendFileHandle(fence, room, sub, params, FileInfo("text/plain", 10u)) }.isFailure)
        }
        // The refused sends leave no store holder behind.
        assertEquals(0, MatrixRustNative.storeHolders)

        // A wipe in progress refuses the send before its upload.
        MatrixRustNative.storeWiping = true
        // Refused while the store is wiped, before any upload, and it leaves no holder.
        assertTrue(call { mrn.sendFile(room, doc.path, "text/plain", it) }.message!!.contains("store is being wiped"))
        MatrixRustNative.storeWiping = false
        assertEquals(0, MatrixRustNative.storeHolders)

        // While the upload runs (the SDK's thread held here), the holder is in and a wipe is refused.
        val release = CountDownLatch(1)
        // Blocks the SDK's update thread on the new local event until the latch is released,
        // keeping the upload in flight.
        val hold = MatrixRustNative.client!!.subscribeToSendQueueUpdates(object : SendQueueRoomUpdateListener {
            override fun onUpdate(roomId: String, update: RoomSendQueueUpdate) {
                if (update is RoomSendQueueUpdate.NewLocalEvent) release.await()
            }
        })
        ok { mrn.sendFile(room, doc.path, "text/plain", it) }
        // One holder while the upload runs, so a wipe at this point is refused.
        assertEquals(1, MatrixRustNative.storeHolders)
        assertTrue((call { mrn.wipeSessionStore(alice, "X", it) }.value as ReadableMap).getBoolean("refused"))
        // Released before waiting for the status; waiting first would leave the upload blocked.
        release.countDown()
        waitUntil("sent") { status("file")?.getString("phase") == "ok" }
        // Stops the blocking listener so that later updates are not held.
        hold.cancel()
        waitUntil("store holder left") { MatrixRustNative.storeHolders == 0 }
        // Only the last upload reached the server: none of the refused sends were delivered.
        assertEquals(listOf("doc.txt"), sent().map { JSONObject(it.content).getString("body") })
    }
}
