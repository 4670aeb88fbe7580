// Stand-in for the Rust SDK's timeline (org.gallarel.rustcomponents.sdk.Timeline, its items and the
// send queue): a room's (or thread's) events on the in-memory homeserver turned into timeline items —
// messages with their latest edit, reactions, replies, receipts, redactions, memberships, state and
// undecryptable events — plus the device's local echoes. Listeners get a Reset when they subscribe and
// the diff of every later change. Sends go through a per-room send queue that reports NewLocalEvent,
// SentEvent, SendError (a recoverable one stops the room's queue until it is enabled again) and
// RetryEvent to the send-queue listeners.
package org.gallarel.rustcomponents.sdk

import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject
import uniffi.matrix_sdk_ui.TimelineEventShieldStateCode
import uniffi.matrix_sdk_ui.TimelineReadReceiptTracking

// ---------------- configuration ----------------

sealed class TimelineFocus {
    data class Thread(val rootEventId: String) : TimelineFocus()
}

sealed class TimelineFilter {
    object All : TimelineFilter()
}

enum class DateDividerMode { DAILY }

data class TimelineConfiguration(
    val focus: TimelineFocus,
    val filter: TimelineFilter,
    val internalIdPrefix: String?,
    val dateDividerMode: DateDividerMode,
    val trackReadReceipts: TimelineReadReceiptTracking,
    val reportUtds: Boolean,
)

// ---------------- items ----------------

data class EventTimelineItem(
    val isRemote: Boolean,
    val eventOrTransactionId: EventOrTransactionId,
    val sender: String,
    val senderProfile: ProfileDetails,
    val isOwn: Boolean,
    val content: TimelineItemContent,
    val timestamp: ULong,
    val localSendState: EventSendState?,
    val localCreatedAt: ULong?,
    val readReceipts: Map<String, Receipt>,
    val eventTypeRaw: String?,
    val lazyProvider: LazyTimelineItemProvider,
)

data class Receipt(val timestamp: ULong?)

data class DebugInfo(val model: String, val originalJson: String?, val latestEditJson: String?)

/** What the item computes on demand; here it was computed with the item. */
class LazyTimelineItemProvider internal constructor(
    private val shields: ShieldState,
    private val debug: DebugInfo,
    private val latest: String?,
) {
    /** The item's shield; the stand-in computes the default one only, which [strict] does not change. */
    suspend fun getShields(strict: Boolean): ShieldState = shields
    fun debugInfo(): DebugInfo = debug
    fun latestJson(): String? = latest

    override fun equals(other: Any?) = other is LazyTimelineItemProvider &&
        shields == other.shields && debug == other.debug && latest == other.latest
    override fun hashCode() = debug.hashCode()
}

/**
 * Profiles are always Ready here, built from the sender's member state with the display name only.
 * The Rust SDK's profile can also be Unavailable, Pending or Error, and a Ready one also carries
 * the avatar and whether the name is ambiguous.
 */
sealed class ProfileDetails {
    data class Ready(val displayName: String?) : ProfileDetails()
}

sealed class EventOrTransactionId {
    data class EventId(val eventId: String) : EventOrTransactionId()
    data class TransactionId(val transactionId: String) : EventOrTransactionId()
}

/**
 * This stub has no Sent state: once an echo is sent, processQueue drops it from the queue and it
 * shows as a remote item keyed by its transaction id. The Rust SDK also reports a Sent state
 * carrying the new event id.
 */
sealed class EventSendState {
    object NotSentYet : EventSendState()
    data class SendingFailed(val error: String, val isRecoverable: Boolean) : EventSendState()
}

sealed class ShieldState {
    object None : ShieldState()
    data class Grey(val code: TimelineEventShieldStateCode) : ShieldState()
    data class Red(val code: TimelineEventShieldStateCode) : ShieldState()
}

sealed class TimelineItemContent {
    data class MsgLike(val content: MsgLikeContent) : TimelineItemContent()
    object CallInvite : TimelineItemContent()
    object RtcNotification : TimelineItemContent()
    data class RoomMembership(val userId: String, val userDisplayName: String?, val change: MembershipChange?, val reason: String?) : TimelineItemContent()
    object ProfileChange : TimelineItemContent()
    object State : TimelineItemContent()
    object FailedToParseState : TimelineItemContent()
    object FailedToParseMessageLike : TimelineItemContent()
}

enum class MembershipChange {
    NONE, ERROR, JOINED, LEFT, BANNED, UNBANNED, KICKED, INVITED, KICKED_AND_BANNED, INVITATION_ACCEPTED,
    INVITATION_REJECTED, INVITATION_REVOKED, KNOCKED, KNOCK_ACCEPTED, KNOCK_RETRACTED, KNOCK_DENIED, NOT_IMPLEMENTED,
}

data class MsgLikeContent(val kind: MsgLikeKind, val reactions: List<Reaction>, val inReplyTo: InReplyToDetails?)

data class InReplyToDetails internal constructor(private val eventId: String) {
    fun eventId(): String = eventId
}

data class Reaction(val key: String, val senders: List<ReactionSender>)

data class ReactionSender(val senderId: String)

sealed class MsgLikeKind {
    data class Message(val content: MessageContent) : MsgLikeKind()
    data class Sticker(val body: String) : MsgLikeKind()
    data class Poll(val question: String) : MsgLikeKind()
    object Redacted : MsgLikeKind()
    data class UnableToDecrypt(val msg: EncryptedMessage) : MsgLikeKind()
    object Other : MsgLikeKind()
}

sealed class EncryptedMessage {
    data class MegolmV1AesSha2(val sessionId: String) : EncryptedMessage()
}

data class MessageContent(val msgType: MessageType, val body: String, val isEdited: Boolean)

sealed class MessageType {
    data class Text(val content: TextMessageContent) : MessageType()
    data class Notice(val content: NoticeContent) : MessageType()
    data class Emote(val content: EmoteContent) : MessageType()
    data class Image(val content: ImageContent) : MessageType()
    data class Audio(val content: AudioContent) : MessageType()
    data class Video(val content: VideoContent) : MessageType()
    data class File(val content: FileContent) : MessageType()
}

sealed class MessageFormat {
    object Html : MessageFormat()
}

data class FormattedBody(val format: MessageFormat, val body: String)
data class TextMessageContent(val body: String, val formatted: FormattedBody?)
data class NoticeContent(val body: String, val formatted: FormattedBody?)
data class EmoteContent(val body: String, val formatted: FormattedBody?)
data class ImageContent(val filename: String, val caption: String?, val source: MediaSource, val info: ImageInfo?)
data class AudioContent(val filename: String, val caption: String?, val source: MediaSource, val info: AudioInfo?, val audio: AudioDetails?)
data class AudioDetails(val duration: java.time.Duration, val waveform: List<UShort>)
data class VideoContent(val filename: String, val caption: String?, val source: MediaSource, val info: VideoInfo?)
data class FileContent(val filename: String, val caption: String?, val source: MediaSource, val info: FileInfo?)

/**
 * Only these six kinds are produced here, and each value is an event item. The Rust SDK's diff
 * also has Append, Clear, PopFront, PopBack and Truncate, and its values are timeline items that
 * may be virtual ones, such as date dividers.
 */
sealed class TimelineDiff {
    data class Reset(val values: List<EventTimelineItem>) : TimelineDiff()
    data class PushFront(val value: EventTimelineItem) : TimelineDiff()
    data class PushBack(val value: EventTimelineItem) : TimelineDiff()
    data class Insert(val index: Int, val value: EventTimelineItem) : TimelineDiff()
    data class Set(val index: Int, val value: EventTimelineItem) : TimelineDiff()
    data class Remove(val index: Int) : TimelineDiff()
}

interface TimelineListener {
    fun onUpdate(diff: List<TimelineDiff>)
}

// ---------------- message contents ----------------

/** A message to send, without a relation to another event. */
class RoomMessageEventContentWithoutRelation internal constructor(internal val msgType: MessageType, private val mentions: Mentions? = null) {
    internal fun toJson(): JSONObject = messageTypeToJson(msgType).also { o ->
        mentions?.let { m -> o.put("m.mentions", JSONObject().put("user_ids", JSONArray(m.userIds)).also { if (m.room) it.put("room", true) }) }
    }

    /** The same message, mentioning [mentions]. */
    fun withMentions(mentions: Mentions): RoomMessageEventContentWithoutRelation = RoomMessageEventContentWithoutRelation(msgType, mentions)
}

fun messageEventContentNew(msgtype: MessageType): RoomMessageEventContentWithoutRelation = RoomMessageEventContentWithoutRelation(msgtype)

fun messageEventContentFromHtml(body: String, htmlBody: String): RoomMessageEventContentWithoutRelation =
    RoomMessageEventContentWithoutRelation(MessageType.Text(TextMessageContent(body, FormattedBody(MessageFormat.Html, htmlBody))))

sealed class EditedContent {
    data class RoomMessage(val content: RoomMessageEventContentWithoutRelation) : EditedContent()
    data class MediaCaption(val caption: String?, val formattedCaption: FormattedBody?, val mentions: Mentions?) : EditedContent()
}

/** The users a message mentions. */
data class Mentions(val userIds: List<String>, val room: Boolean)

private fun putFormatted(o: JSONObject, f: FormattedBody?) {
    if (f != null) o.put("format", "org.matrix.custom.html").put("formatted_body", f.body)
}

private fun putMedia(o: JSONObject, msgtype: String, filename: String, caption: String?, source: MediaSource, info: JSONObject) {
    o.put("msgtype", msgtype).put("body", caption ?: filename)
    if (caption != null) o.put("filename", filename)
    source.putInto(o)
    if (info.length() > 0) o.put("info", info)
}

internal fun messageTypeToJson(t: MessageType): JSONObject {
    val o = JSONObject()
    when (t) {
        is MessageType.Text -> o.put("msgtype", "m.text").put("body", t.content.body).also { putFormatted(it, t.content.formatted) }
        is MessageType.Notice -> o.put("msgtype", "m.notice").put("body", t.content.body).also { putFormatted(it, t.content.formatted) }
        is MessageType.Emote -> o.put("msgtype", "m.emote").put("body", t.content.body).also { putFormatted(it, t.content.formatted) }
        is MessageType.Image -> putMedia(o, "m.image", t.content.filename, t.content.caption, t.content.source, infoJson(t.content.info))
        is MessageType.Audio -> {
            putMedia(o, "m.audio", t.content.filename, t.content.caption, t.content.source, infoJson(t.content.info))
            t.content.audio?.let { a ->
                o.put("org.matrix.msc1767.audio", JSONObject().put("duration", a.duration.toMillis()).put("waveform", JSONArray(a.waveform.map { it.toInt() })))
                o.put("org.matrix.msc3245.voice", JSONObject())
            }
        }
        is MessageType.Video -> putMedia(o, "m.video", t.content.filename, t.content.caption, t.content.source, infoJson(t.content.info))
        is MessageType.File -> putMedia(o, "m.file", t.content.filename, t.content.caption, t.content.source, infoJson(t.content.info))
    }
    return o
}

private fun formattedOf(c: JSONObject): FormattedBody? =
    if (c.optString("format") == "org.matrix.custom.html" && c.has("formatted_body")) FormattedBody(MessageFormat.Html, c.getString("formatted_body")) else null

/** The message type of an m.room.message content, or null for an unknown msgtype. */
internal fun messageTypeFromJson(c: JSONObject): MessageType? {
    val body = c.optString("body")
    val filename = c.optString("filename").takeIf { it.isNotEmpty() } ?: body
    val caption = if (c.has("filename") && body != filename) body else null
    val info = c.optJSONObject("info")
    fun source() = MediaSource.fromContent(c)
    return when (c.optString("msgtype")) {
        "m.text" -> MessageType.Text(TextMessageContent(body, formattedOf(c)))
        "m.notice" -> MessageType.Notice(NoticeContent(body, formattedOf(c)))
        "m.emote" -> MessageType.Emote(EmoteContent(body, formattedOf(c)))
        "m.image" -> MessageType.Image(ImageContent(filename, caption, source(), info?.let(::imageInfoOf)))
        "m.audio" -> MessageType.Audio(
            AudioContent(
                filename, caption, source(), info?.let(::audioInfoOf),
                c.optJSONObject("org.matrix.msc1767.audio")?.let { a ->
                    val w = a.optJSONArray("waveform") ?: JSONArray()
                    AudioDetails(java.time.Duration.ofMillis(a.optLong("duration")), List(w.length()) { w.getInt(it).toUShort() })
                },
            ),
        )
        "m.video" -> MessageType.Video(VideoContent(filename, caption, source(), info?.let(::videoInfoOf)))
        "m.file" -> MessageType.File(FileContent(filename, caption, source(), info?.let(::fileInfoOf)))
        else -> null
    }
}

// ---------------- building items ----------------

private val hiddenTypes = setOf("m.reaction", "m.room.redaction")

/** Whether the event is an item of the main timeline ([threadRoot] null) or of that thread. */
internal fun visibleInTimeline(ev: ServerEvent, threadRoot: String?): Boolean {
    if (ev.type in hiddenTypes || ev.relType() == "m.replace") return false
    return if (threadRoot == null) ev.relType() != "m.thread" else ev.eventId == threadRoot || (ev.relType() == "m.thread" && ev.relatedTo() == threadRoot)
}

private fun canDecrypt(ev: ServerEvent, d: Device) = ev.sessionId == null || ev.sessionId in d.roomKeys

private fun displayNameIn(r: ServerRoom, userId: String) =
    r.stateContent("m.room.member", userId)?.optString("displayname")?.takeIf { it.isNotEmpty() }

private fun membershipChange(ev: ServerEvent): TimelineItemContent {
    val now = ev.content.optString("membership")
    val prevContent = ev.prevContent
    val prev = prevContent?.optString("membership")
    val self = ev.sender == ev.stateKey
    if (now == "join" && prev == "join") {
        if (prevContent.optString("displayname") != ev.content.optString("displayname") ||
            prevContent.optString("avatar_url") != ev.content.optString("avatar_url")
        ) return TimelineItemContent.ProfileChange
    }
    val change = when (now) {
        "join" -> when (prev) {
            "join" -> MembershipChange.NONE
            "invite" -> MembershipChange.INVITATION_ACCEPTED
            "knock" -> MembershipChange.KNOCK_ACCEPTED
            else -> MembershipChange.JOINED
        }
        "leave" -> when {
            self && prev == "invite" -> MembershipChange.INVITATION_REJECTED
            self && prev == "knock" -> MembershipChange.KNOCK_RETRACTED
            self -> MembershipChange.LEFT
            prev == "invite" -> MembershipChange.INVITATION_REVOKED
            prev == "ban" -> MembershipChange.UNBANNED
            prev == "knock" -> MembershipChange.KNOCK_DENIED
            else -> MembershipChange.KICKED
        }
        "ban" -> if (prev == "join") MembershipChange.KICKED_AND_BANNED else MembershipChange.BANNED
        "invite" -> MembershipChange.INVITED
        "knock" -> MembershipChange.KNOCKED
        else -> MembershipChange.NOT_IMPLEMENTED
    }
    return TimelineItemContent.RoomMembership(
        ev.stateKey!!, ev.content.optString("displayname").takeIf { it.isNotEmpty() }, change,
        ev.content.optString("reason").takeIf { it.isNotEmpty() },
    )
}

private fun contentOf(r: ServerRoom, ev: ServerEvent, d: Device): Pair<TimelineItemContent, ServerEvent?> {
    fun msgLike(kind: MsgLikeKind, reactions: List<Reaction> = emptyList(), reply: String? = null) =
        TimelineItemContent.MsgLike(MsgLikeContent(kind, reactions, reply?.let(::InReplyToDetails)))
    if (ev.stateKey != null) {
        if (ev.type == "m.room.member") return membershipChange(ev) to null
        return TimelineItemContent.State to null
    }
    if (ev.redactedBy != null) return msgLike(MsgLikeKind.Redacted) to null
    if (!canDecrypt(ev, d)) return msgLike(MsgLikeKind.UnableToDecrypt(EncryptedMessage.MegolmV1AesSha2(ev.sessionId!!))) to null
    val related = r.events.filter { it.relatedTo() == ev.eventId && it.redactedBy == null && canDecrypt(it, d) }
    val reactions = related.filter { it.type == "m.reaction" && it.relType() == "m.annotation" }
        .groupBy { it.relation()!!.optString("key") }
        .map { (key, evs) -> Reaction(key, evs.map { ReactionSender(it.sender) }) }
    val edit = related.lastOrNull { it.relType() == "m.replace" && it.sender == ev.sender && it.content.has("m.new_content") }
    val reply = ev.relation()?.optJSONObject("m.in_reply_to")?.optString("event_id")?.takeIf { it.isNotEmpty() }
    val c = edit?.content?.getJSONObject("m.new_content") ?: ev.content
    return when (ev.type) {
        "m.room.message" -> {
            val t = messageTypeFromJson(c) ?: return msgLike(MsgLikeKind.Other, reactions, reply) to edit
            msgLike(MsgLikeKind.Message(MessageContent(t, c.optString("body"), edit != null)), reactions, reply) to edit
        }
        "m.sticker" -> msgLike(MsgLikeKind.Sticker(c.optString("body")), reactions, reply) to null
        "m.poll.start", "org.matrix.msc3381.poll.start" -> {
            val start = c.optJSONObject("org.matrix.msc3381.poll.start") ?: c.optJSONObject("m.poll") ?: JSONObject()
            val q = start.optJSONObject("question")
            msgLike(MsgLikeKind.Poll(q?.optString("body") ?: q?.optString("org.matrix.msc1767.text") ?: ""), reactions, reply) to null
        }
        "m.call.invite" -> TimelineItemContent.CallInvite to null
        "org.matrix.msc4075.rtc.notification", "m.rtc.notification" -> TimelineItemContent.RtcNotification to null
        else -> msgLike(MsgLikeKind.Other, reactions, reply) to null
    }
}

/** The shield of an encrypted event: who sent it from which device, and whether that is trusted. */
private fun shieldOf(server: InMemoryHomeserver, r: ServerRoom, ev: ServerEvent, d: Device): ShieldState {
    if (ev.sessionId == null) {
        return if (r.isEncrypted() && ev.stateKey == null) ShieldState.Red(TimelineEventShieldStateCode.SENT_IN_CLEAR) else ShieldState.None
    }
    if (!canDecrypt(ev, d)) return ShieldState.None
    val sender = server.accounts[ev.sender]
    val dev = sender?.devices?.get(ev.deviceId)
    return when {
        sender == null || dev == null || dev.loggedOut -> ShieldState.Grey(TimelineEventShieldStateCode.UNKNOWN_DEVICE)
        sender.identity == 0L || dev.signedBy != sender.identity -> ShieldState.Red(TimelineEventShieldStateCode.UNSIGNED_DEVICE)
        else -> ShieldState.None
    }
}

/** The item of a remote event, as the device [d] of [acc] sees it. */
internal fun buildTimelineItem(server: InMemoryHomeserver, r: ServerRoom, ev: ServerEvent, acc: Account, d: Device, trackReceipts: Boolean): EventTimelineItem {
    val (content, edit) = contentOf(r, ev, d)
    val clear = canDecrypt(ev, d)
    val shield = shieldOf(server, r, ev, d)
    // The debug model holds what the app reads of it: a remote item, and whether it came encrypted.
    val encryptionInfo = if (ev.sessionId != null && clear) "        encryption_info: Some(\n            EncryptionInfo {\n" else ""
    val model = "    kind: Remote(\n$encryptionInfo    ),"
    val original = if (clear) ev.toJson().toString() else null
    val editJson = edit?.toJson()?.toString()
    return EventTimelineItem(
        isRemote = true,
        eventOrTransactionId = EventOrTransactionId.EventId(ev.eventId),
        sender = ev.sender,
        senderProfile = ProfileDetails.Ready(displayNameIn(r, ev.sender)),
        isOwn = ev.sender == acc.userId,
        content = content,
        timestamp = ev.ts.toULong(),
        localSendState = null,
        localCreatedAt = null,
        readReceipts = if (trackReceipts) r.receipts.filterValues { it.first == ev.eventId }.mapValues { Receipt(it.value.second.toULong()) } else emptyMap(),
        eventTypeRaw = if (clear) ev.type else "m.room.encrypted",
        lazyProvider = LazyTimelineItemProvider(shield, DebugInfo(model, original, editJson), editJson ?: original),
    )
}

private fun buildLocalItem(r: ServerRoom, echo: LocalEcho, acc: Account): EventTimelineItem {
    val kind = messageTypeFromJson(echo.content)?.let { MsgLikeKind.Message(MessageContent(it, echo.content.optString("body"), false)) } ?: MsgLikeKind.Other
    val reply = echo.content.optJSONObject("m.relates_to")?.optJSONObject("m.in_reply_to")?.optString("event_id")?.takeIf { it.isNotEmpty() }
    val json = JSONObject().put("type", echo.type).put("content", echo.content).toString()
    return EventTimelineItem(
        isRemote = false,
        eventOrTransactionId = EventOrTransactionId.TransactionId(echo.txnId),
        sender = acc.userId,
        senderProfile = ProfileDetails.Ready(displayNameIn(r, acc.userId)),
        isOwn = true,
        content = TimelineItemContent.MsgLike(MsgLikeContent(kind, emptyList(), reply?.let(::InReplyToDetails))),
        timestamp = echo.createdAt.toULong(),
        localSendState = echo.failed ?: EventSendState.NotSentYet,
        localCreatedAt = echo.createdAt.toULong(),
        readReceipts = emptyMap(),
        eventTypeRaw = echo.type,
        lazyProvider = LazyTimelineItemProvider(ShieldState.None, DebugInfo("", json, null), json),
    )
}

/** The diffs that turn [old] into [new], items matched by key; a reordering resets. */
internal fun diffItems(old: List<Pair<String, EventTimelineItem>>, new: List<Pair<String, EventTimelineItem>>): List<TimelineDiff> {
    val out = ArrayList<TimelineDiff>()
    val newKeys = new.map { it.first }.toSet()
    val cur = old.toMutableList()
    for (i in cur.indices.reversed()) {
        if (cur[i].first !in newKeys) {
            out.add(TimelineDiff.Remove(i))
            cur.removeAt(i)
        }
    }
    val curKeys = cur.map { it.first }
    if (curKeys != new.map { it.first }.filter { it in curKeys.toSet() }) return listOf(TimelineDiff.Reset(new.map { it.second }))
    var j = 0
    var size = cur.size
    for ((i, n) in new.withIndex()) {
        if (j < cur.size && cur[j].first == n.first) {
            if (cur[j].second != n.second) out.add(TimelineDiff.Set(i, n.second))
            j++
        } else {
            out.add(
                when (i) {
                    size -> TimelineDiff.PushBack(n.second)
                    0 -> TimelineDiff.PushFront(n.second)
                    else -> TimelineDiff.Insert(i, n.second)
                },
            )
            size++
        }
    }
    return out
}

// ---------------- send queue ----------------

sealed class RoomSendQueueUpdate {
    data class NewLocalEvent(val transactionId: String) : RoomSendQueueUpdate()
    data class SendError(val transactionId: String, val error: String, val isRecoverable: Boolean) : RoomSendQueueUpdate()
    data class SentEvent(val transactionId: String, val eventId: String) : RoomSendQueueUpdate()
    data class RetryEvent(val transactionId: String) : RoomSendQueueUpdate()
}

interface SendQueueRoomUpdateListener {
    fun onUpdate(roomId: String, update: RoomSendQueueUpdate)
}

internal class LocalEcho(val txnId: String, val roomId: String, val type: String, val content: JSONObject, val createdAt: Long) {
    var failed: EventSendState.SendingFailed? = null
    /** Media still to upload before the event can be sent. */
    var upload: PendingUpload? = null
    val done = CompletableDeferred<String>()
}

internal class RoomSendQueue(val roomId: String) {
    var enabled = true
    val echoes = ArrayList<LocalEcho>()
}

/** Queues [echo] and starts sending. Call under the lock. */
internal fun Client.enqueueLocked(echo: LocalEcho) {
    queue(echo.roomId).echoes.add(echo)
    emitQueueLocked(echo.roomId, RoomSendQueueUpdate.NewLocalEvent(echo.txnId))
    poke(fromServer = false)
    post { processQueue(echo.roomId) }
}

internal fun Client.emitQueueLocked(roomId: String, update: RoomSendQueueUpdate) {
    val ls = sendQueueListeners.toList()
    post { ls.forEach { it.onUpdate(roomId, update) } }
}

/** Puts the recoverably failed echoes of [roomId] back in line. Call under the lock. */
internal fun Client.retryQueue(roomId: String) {
    val q = queue(roomId)
    q.echoes.filter { it.failed?.isRecoverable == true }.forEach {
        it.failed = null
        emitQueueLocked(roomId, RoomSendQueueUpdate.RetryEvent(it.txnId))
    }
    poke(fromServer = false)
    post { processQueue(roomId) }
}

/** Sends the queued echoes of [roomId] in order while its queue is enabled (on the SDK's thread). */
internal fun Client.processQueue(roomId: String) {
    while (true) {
        val sent = try {
            request { acc, d ->
                val q = queue(roomId)
                if (!q.enabled) return@request false
                val echo = q.echoes.firstOrNull { it.failed == null } ?: return@request false
                try {
                    server.takeSendFailure()?.let { recoverable ->
                        throw SendFailure(if (recoverable) "M_LIMIT_EXCEEDED: request timed out" else "M_FORBIDDEN: event rejected", recoverable)
                    }
                    echo.upload?.let { up ->
                        up.finish(server, echo.content, server.room(roomId).isEncrypted())
                        echo.upload = null
                    }
                    val ev = server.postLocked(server.room(roomId), acc, d, echo.type, echo.content, null, echo.txnId)
                    q.echoes.remove(echo)
                    emitQueueLocked(roomId, RoomSendQueueUpdate.SentEvent(echo.txnId, ev.eventId))
                    echo.done.complete(ev.eventId)
                    server.changed()
                } catch (e: Exception) {
                    val recoverable = e is SendFailure && e.recoverable
                    echo.failed = EventSendState.SendingFailed(e.message ?: e.toString(), recoverable)
                    if (recoverable) q.enabled = false else q.echoes.remove(echo)
                    emitQueueLocked(roomId, RoomSendQueueUpdate.SendError(echo.txnId, echo.failed!!.error, recoverable))
                    // A recoverable failure keeps the echo queued: its handle completes when it is finally sent.
                    if (!recoverable) {
                        echo.done.completeExceptionally(ClientException(echo.failed!!.error))
                        failedEchoes.add(echo)
                    }
                }
                poke(fromServer = false)
                true
            }
        } catch (e: Exception) {
            // The request itself failed (no network, lost session): the queue stops and the first
            // echo waits for a retry.
            synchronized(lock) {
                val q = queue(roomId)
                val echo = q.echoes.firstOrNull { it.failed == null } ?: return
                echo.failed = EventSendState.SendingFailed(e.message ?: e.toString(), true)
                q.enabled = false
                emitQueueLocked(roomId, RoomSendQueueUpdate.SendError(echo.txnId, echo.failed!!.error, true))
                poke(fromServer = false)
            }
            false
        }
        if (!sent) return
    }
}

internal class SendFailure(message: String, val recoverable: Boolean) : Exception(message)

/** A queued text message. */
class SendHandle internal constructor() {
    /**
     * The stub's handle offers no abort or resend, and destroy frees nothing. The Rust SDK's send
     * handle can abort the queued event or retry sending it.
     */
    fun destroy() {}
}

/** An attachment being uploaded and sent; join() waits for the outcome. */
class SendAttachmentJoinHandle internal constructor(private val done: CompletableDeferred<String>) {
    suspend fun join() {
        done.await()
    }

    suspend fun destroy() {}
}

// ---------------- the timeline ----------------

class Timeline internal constructor(
    private val client: Client,
    private val roomId: String,
    private val threadRoot: String?,
    private val trackReceipts: Boolean,
) {
    private val server get() = client.server
    private val listeners = LinkedHashMap<TimelineListener, Boolean>()
    private var last: List<Pair<String, EventTimelineItem>>? = null
    /** The oldest event of the main timeline's window; null while the room had none. */
    private var windowStart: String? = null

    init {
        synchronized(client.lock) {
            val visible = server.room(roomId).events.filter { visibleInTimeline(it, threadRoot) }
            windowStart = visible.getOrNull(maxOf(0, visible.size - INITIAL_ITEMS))?.eventId
            client.timelines.add(this)
        }
    }

    private companion object {
        const val INITIAL_ITEMS = 20
    }

    private fun itemsLocked(): List<Pair<String, EventTimelineItem>> {
        val (acc, d) = server.authenticate(client.session().accessToken)
        val r = server.room(roomId)
        val visible = r.events.filter { visibleInTimeline(it, threadRoot) }
        val from = if (threadRoot != null) 0 else visible.indexOfFirst { it.eventId == windowStart }.coerceAtLeast(0)
        val remote = visible.drop(from).map { ev ->
            val key = if (ev.txnId != null && ev.sender == acc.userId && ev.deviceId == d.deviceId) "txn:${ev.txnId}" else "event:${ev.eventId}"
            key to buildTimelineItem(server, r, ev, acc, d, trackReceipts)
        }
        val local = (client.queue(roomId).echoes + client.failedEchoes.filter { it.roomId == roomId })
            .filter { e -> threadRoot == null || e.content.optJSONObject("m.relates_to")?.optString("event_id") == threadRoot }
            .sortedBy { it.createdAt }
            .map { "txn:${it.txnId}" to buildLocalItem(r, it, acc) }
        return remote + local
    }

    /** Computes the items and hands each listener its Reset or the diff. Call under the lock. */
    internal fun refreshLocked(calls: MutableList<() -> Unit>) {
        if (listeners.isEmpty()) return
        val now = try {
            itemsLocked()
        } catch (e: Exception) {
            return
        }
        val diff = last?.let { diffItems(it, now) } ?: emptyList()
        last = now
        for ((l, fresh) in listeners.entries.toList()) {
            if (fresh) {
                listeners[l] = false
                val reset = listOf<TimelineDiff>(TimelineDiff.Reset(now.map { it.second }))
                calls.add { l.onUpdate(reset) }
            } else if (diff.isNotEmpty()) {
                calls.add { l.onUpdate(diff) }
            }
        }
    }

    /** [listener] gets a Reset with the current items, then the diff of every change. */
    suspend fun addListener(listener: TimelineListener): TaskHandle {
        synchronized(client.lock) {
            listeners[listener] = true
            client.poke(fromServer = false)
        }
        return TaskHandle { synchronized(client.lock) { listeners.remove(listener) } }
    }

    suspend fun paginateBackwards(numEvents: UShort): Boolean = client.request { _, _ ->
        if (threadRoot != null) return@request true
        val visible = server.room(roomId).events.filter { visibleInTimeline(it, null) }
        val from = visible.indexOfFirst { it.eventId == windowStart }
        if (from <= 0) return@request true
        val to = maxOf(0, from - numEvents.toInt())
        windowStart = visible[to].eventId
        client.poke(fromServer = false)
        to == 0
    }

    suspend fun getEventTimelineItemByEventId(eventId: String): EventTimelineItem = synchronized(client.lock) {
        (last ?: itemsLocked()).map { it.second }.firstOrNull { (it.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId == eventId }
            ?: throw ClientException("Item with given event ID not found")
    }

    private fun newEcho(type: String, content: JSONObject) = LocalEcho(server.newId("txn", ""), roomId, type, content, server.now())

    private fun inThread(content: JSONObject, replyTo: String?): JSONObject {
        val rel = JSONObject()
        if (threadRoot != null) rel.put("rel_type", "m.thread").put("event_id", threadRoot).put("is_falling_back", replyTo == null)
        if (replyTo != null || threadRoot != null) {
            val target = replyTo ?: server.room(roomId).events.lastOrNull { visibleInTimeline(it, threadRoot) }?.eventId ?: threadRoot
            rel.put("m.in_reply_to", JSONObject().put("event_id", target))
        }
        if (rel.length() > 0) content.put("m.relates_to", rel)
        return content
    }

    suspend fun send(msg: RoomMessageEventContentWithoutRelation): SendHandle = synchronized(client.lock) {
        client.session()
        val echo = newEcho("m.room.message", inThread(msg.toJson(), null))
        client.enqueueLocked(echo)
        SendHandle()
    }

    suspend fun sendReply(msg: RoomMessageEventContentWithoutRelation, eventId: String) {
        synchronized(client.lock) {
            server.room(roomId).events.firstOrNull { it.eventId == eventId } ?: throw ClientException("M_NOT_FOUND: event $eventId not found")
            client.enqueueLocked(newEcho("m.room.message", inThread(msg.toJson(), eventId)))
        }
    }

    private fun sendAttachment(params: UploadParameters, msgtype: String, info: JSONObject, extra: JSONObject.() -> Unit, thumbnail: UploadSource?): SendAttachmentJoinHandle =
        synchronized(client.lock) {
            client.session()
            val upload = PendingUpload(params.source.bytes(), thumbnail?.bytes())
            val filename = params.source.filename()
            val content = JSONObject().put("msgtype", msgtype).put("body", params.caption ?: filename)
            if (params.caption != null) content.put("filename", filename)
            putFormatted(content, params.formattedCaption)
            content.put("url", "file://" + params.source.localPath())
            info.put("size", upload.bytes.size)
            content.put("info", info)
            content.extra()
            val echo = newEcho("m.room.message", inThread(content, params.inReplyTo))
            echo.upload = upload
            client.enqueueLocked(echo)
            SendAttachmentJoinHandle(echo.done)
        }

    fun sendFile(params: UploadParameters, fileInfo: FileInfo): SendAttachmentJoinHandle =
        sendAttachment(params, "m.file", infoJson(fileInfo), {}, null)

    fun sendImage(params: UploadParameters, thumbnailSource: UploadSource?, imageInfo: ImageInfo): SendAttachmentJoinHandle =
        sendAttachment(params, "m.image", infoJson(imageInfo), {}, thumbnailSource)

    suspend fun sendVideo(params: UploadParameters, thumbnailSource: UploadSource?, videoInfo: VideoInfo): SendAttachmentJoinHandle =
        sendAttachment(params, "m.video", infoJson(videoInfo), {}, thumbnailSource)

    fun sendVoiceMessage(params: UploadParameters, audioInfo: AudioInfo, waveform: List<Float>): SendAttachmentJoinHandle =
        sendAttachment(params, "m.audio", infoJson(audioInfo), {
            put("org.matrix.msc1767.audio", JSONObject().put("duration", audioInfo.duration?.toMillis() ?: 0L).put("waveform", JSONArray(waveform.map { (it.coerceIn(0f, 1f) * 1024).toInt() })))
            put("org.matrix.msc3245.voice", JSONObject())
        }, null)

    private fun ownTarget(r: ServerRoom, acc: Account, eventId: String): ServerEvent {
        val ev = r.events.firstOrNull { it.eventId == eventId } ?: throw ClientException("M_NOT_FOUND: event $eventId not found")
        if (ev.sender != acc.userId) throw ClientException("cannot edit an event of another user")
        return ev
    }

    suspend fun edit(eventOrTransactionId: EventOrTransactionId, newContent: EditedContent) {
        if (eventOrTransactionId is EventOrTransactionId.TransactionId) {
            synchronized(client.lock) {
                val echo = client.queue(roomId).echoes.firstOrNull { it.txnId == eventOrTransactionId.transactionId }
                    ?: throw ClientException("local echo ${eventOrTransactionId.transactionId} not found")
                if (newContent is EditedContent.RoomMessage) {
                    val rel = echo.content.opt("m.relates_to")
                    echo.content.keys().asSequence().toList().forEach { echo.content.remove(it) }
                    newContent.content.toJson().let { c -> c.keys().forEach { echo.content.put(it, c.get(it)) } }
                    if (rel != null) echo.content.put("m.relates_to", rel)
                }
                client.poke(fromServer = false)
            }
            return
        }
        val eventId = (eventOrTransactionId as EventOrTransactionId.EventId).eventId
        client.request { acc, d ->
            val r = server.room(roomId)
            val target = ownTarget(r, acc, eventId)
            val current = r.events.lastOrNull { it.relatedTo() == eventId && it.relType() == "m.replace" && it.redactedBy == null }
                ?.content?.optJSONObject("m.new_content") ?: target.content
            val replacement = when (newContent) {
                is EditedContent.RoomMessage -> newContent.content.toJson()
                is EditedContent.MediaCaption -> JSONObject(current.toString()).also { c ->
                    c.remove("m.relates_to")
                    val filename = c.optString("filename").ifEmpty { c.optString("body") }
                    c.remove("format")
                    c.remove("formatted_body")
                    if (newContent.caption.isNullOrEmpty()) {
                        c.put("body", filename)
                        c.remove("filename")
                    } else {
                        c.put("body", newContent.caption).put("filename", filename)
                        putFormatted(c, newContent.formattedCaption)
                    }
                }
            }
            val edit = JSONObject(replacement.toString()).put("body", "* " + replacement.optString("body"))
                .put("m.new_content", replacement)
                .put("m.relates_to", JSONObject().put("rel_type", "m.replace").put("event_id", eventId))
            edit.remove("formatted_body")
            edit.remove("format")
            server.postLocked(r, acc, d, "m.room.message", edit, null, null)
            server.changed()
            client.poke(fromServer = false)
        }
    }

    suspend fun redactEvent(eventOrTransactionId: EventOrTransactionId, reason: String?) {
        when (eventOrTransactionId) {
            is EventOrTransactionId.TransactionId -> synchronized(client.lock) {
                val q = client.queue(roomId)
                val echo = q.echoes.firstOrNull { it.txnId == eventOrTransactionId.transactionId }
                    ?: client.failedEchoes.firstOrNull { it.txnId == eventOrTransactionId.transactionId }
                    ?: throw ClientException("local echo ${eventOrTransactionId.transactionId} not found")
                q.echoes.remove(echo)
                client.failedEchoes.remove(echo)
                echo.done.completeExceptionally(ClientException("send aborted"))
                client.poke(fromServer = false)
            }
            is EventOrTransactionId.EventId -> client.request { acc, d ->
                server.redactLocked(server.room(roomId), eventOrTransactionId.eventId, acc, d, reason)
                server.changed()
                client.poke(fromServer = false)
            }
        }
    }

    /** Adds the user's reaction [key] to the item, or takes it away; true when it was added. */
    suspend fun toggleReaction(itemId: EventOrTransactionId, key: String): Boolean {
        val eventId = (itemId as? EventOrTransactionId.EventId)?.eventId ?: throw ClientException("cannot react to a local echo")
        return client.request { acc, d ->
            val r = server.room(roomId)
            r.events.firstOrNull { it.eventId == eventId } ?: throw ClientException("M_NOT_FOUND: event $eventId not found")
            val mine = r.events.firstOrNull {
                it.type == "m.reaction" && it.sender == acc.userId && it.redactedBy == null && it.relatedTo() == eventId &&
                    it.relation()?.optString("key") == key
            }
            if (mine != null) {
                server.redactLocked(r, mine.eventId, acc, d, null)
            } else {
                val rel = JSONObject().put("rel_type", "m.annotation").put("event_id", eventId).put("key", key)
                server.postLocked(r, acc, d, "m.reaction", JSONObject().put("m.relates_to", rel), null, null)
            }
            server.changed()
            client.poke(fromServer = false)
            mine == null
        }
    }

    /** Moves the user's read receipt to [eventId], an event of this room. */
    suspend fun sendReadReceipt(receiptType: ReceiptType, eventId: String) {
        // The receiptType argument is ignored, and the receipt is stamped with the in-memory
        // server's clock; the Rust SDK sends the receipt type it is given.
        client.request { acc, _ ->
            val r = server.room(roomId)
            r.events.firstOrNull { it.eventId == eventId } ?: throw ClientException("M_NOT_FOUND: event $eventId not found")
            r.receipts[acc.userId] = eventId to server.now()
            server.changed()
            client.poke(fromServer = false)
        }
    }

    /** Loads the room's members (their profiles are part of the room state here). */
    suspend fun fetchMembers() {
        // Nothing is fetched: the call only fails when the user has not joined the room. The Rust
        // SDK requests the room's member list from the homeserver.
        client.request { acc, _ ->
            if (server.room(roomId).membership(acc.userId) != "join") throw ClientException("M_FORBIDDEN: not in room $roomId")
        }
    }

    /**
     * This only drops the listeners and unregisters the timeline from the client, so the object
     * stays usable afterwards; the Rust SDK's destroy frees the native timeline.
     */
    fun destroy() {
        synchronized(client.lock) {
            listeners.clear()
            client.timelines.remove(this)
        }
    }
}
