package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

import kotlinx.coroutines.launch

import org.gallarel.rustcomponents.sdk.LatestEventValue
import org.gallarel.rustcomponents.sdk.MsgLikeKind
import org.gallarel.rustcomponents.sdk.ReceiptType
import org.gallarel.rustcomponents.sdk.Timeline
import org.gallarel.rustcomponents.sdk.TimelineEvent
import org.gallarel.rustcomponents.sdk.TimelineItemContent

/*
 * The timelines of MatrixRustNative beyond the subscription itself: the item mirror JS reads, the
 * bookkeeping of its resync, read receipts for shown events, single decrypted events and the latest
 * event of each room.
 */

// ---------------- mirror and resync bookkeeping ----------------

/** Takes the room's sub out (a user close): it is no longer desired and its close generation moves on. */
fun MatrixRustNative.Companion.removeTimelineSub(roomId: String): TimelineSubscriptionState? = synchronized(timelineStateLock) {
    timelineDesiredSubs.remove(roomId)
    timelinePendingSubId.remove(roomId)
    timelineCloseGen[roomId] = (timelineCloseGen[roomId] ?: 0L) + 1
    timelineSubs.remove(roomId)
}

/** Drops the room's mirrored items, and with them its desync. */
fun MatrixRustNative.Companion.clearTimelineItems(roomId: String) {
    synchronized(timelineStateLock) {
        timelineItems.remove(roomId)
        timelineMirrorDesynced.remove(roomId)
    }
}

fun MatrixRustNative.Companion.isTimelineMirrorDesynced(roomId: String): Boolean =
    synchronized(timelineStateLock) { roomId in timelineMirrorDesynced }

fun MatrixRustNative.Companion.isTimelineSubDesired(roomId: String): Boolean =
    synchronized(timelineStateLock) { timelineDesiredSubs.containsKey(roomId) }

fun MatrixRustNative.Companion.currentTimelineSubId(roomId: String): Long? =
    synchronized(timelineStateLock) { timelineSubs[roomId]?.subId }

fun MatrixRustNative.Companion.timelineCloseGenOf(roomId: String): Long =
    synchronized(timelineStateLock) { timelineCloseGen[roomId] ?: 0L }

/** Launches one retry round for the room after [afterMs], unless one is scheduled already. */
fun MatrixRustNative.Companion.scheduleTimelineResyncRetry(roomId: String, afterMs: Long, reason: String, epoch: Long) {
    if (!synchronized(timelineStateLock) { timelineResyncRetryScheduled.add(roomId) }) return
    bgScope.launch { timelineResyncRetryRound(afterMs, epoch, roomId, reason) }
}

/** The room's mirrored items as JS reads them. */
fun MatrixRustNative.Companion.timelineItemsArray(roomId: String): WritableArray {
    val items = synchronized(timelineStateLock) { timelineItems[roomId]?.toList() ?: emptyList() }
    return Arguments.createArray().apply { items.forEach { pushMap(it.toWritableMap()) } }
}

internal fun putStrOrNull(m: WritableMap, key: String, v: String?) {
    if (v == null) m.putNull(key) else m.putString(key, v)
}

internal fun putNumOrNull(m: WritableMap, key: String, v: Long?) {
    if (v == null) m.putNull(key) else m.putDouble(key, v.toDouble())
}

// ---------------- read state ----------------

/**
 * Whether the event is shown in the room's mirror: (stillShown, reason, fenced id). The fenced id
 * is the latest edit of the shown item, the newest event it stands for.
 */
fun MatrixRustNative.Companion.timelineShownProof(roomId: String, eventId: String): Triple<Boolean, String, String?> =
    synchronized(timelineStateLock) {
        if (roomId in timelineMirrorDesynced) return Triple(false, "mirror-desynced", null)
        val item = timelineItems[roomId]?.firstOrNull { it.id == "event:$eventId" } ?: return Triple(false, "not-shown", null)
        Triple(true, "shown", item.latestEditEventId)
    }

/** Sends the read receipt for [eventId]; if that fails for another id, for [originalEventId]. True when it fell back. */
internal suspend fun MatrixRustNative.sendReceiptWithEditFallback(timeline: Timeline, eventId: String, originalEventId: String): Boolean {
    try {
        timeline.sendReadReceipt(ReceiptType.READ, eventId)
        return false
    } catch (t: Throwable) {
        if (eventId == originalEventId || t is kotlinx.coroutines.CancellationException) throw t
        Log.w("MatrixRustNative", "sendReadReceipt on edit $eventId failed (${errDetail(t)}), falling back to $originalEventId")
    }
    timeline.sendReadReceipt(ReceiptType.READ, originalEventId)
    return true
}

internal suspend fun fetchRoomMembers(roomId: String, promise: Promise) {
    val sub = MatrixRustNative.timelineSub(roomId)
        ?: return promise.reject("MATRIX_RUST_NO_SUB", "no Timeline subscription for room")
    try {
        promise.resolve(Arguments.createMap().apply { putBoolean("ok", TimelineFetchMembers(sub)()) })
    } catch (t: Throwable) {
        promise.reject("MATRIX_RUST_FETCH_MEMBERS_FAILED", "rust-sdk fetchMembers failed: ${t.message}", t)
    }
}

// ---------------- single events and latest events ----------------

fun MatrixRustNative.retryLaterMap(reason: String): WritableMap = Arguments.createMap().apply {
    putBoolean("retryLater", true)
    putString("reason", reason)
}

/** The loaded event; content is its decrypted JSON, null when it could not be decrypted. */
fun MatrixRustNative.decryptedEventToMap(ev: TimelineEvent): WritableMap = Arguments.createMap().apply {
    val content = ev.contentJson()
    putString("eventId", ev.eventId())
    putString("sender", ev.senderId())
    putDouble("ts", ev.timestamp().toDouble())
    putString("type", ev.eventType())
    putBoolean("decrypted", content != null)
    putStrOrNull(this, "contentJson", content)
}

/** The room-list preview of a room's latest event; hasEvent is false when the room has none. */
fun MatrixRustNative.latestEventToWritableMap(roomId: String, info: LatestEventValue): WritableMap = Arguments.createMap().apply {
    putString("roomId", roomId)
    putBoolean("hasEvent", info is LatestEventValue.Remote)
    if (info !is LatestEventValue.Remote) return@apply
    putString("sender", info.sender)
    putStrOrNull(this, "senderDisplayName", (info.profile as? org.gallarel.rustcomponents.sdk.ProfileDetails.Ready)?.displayName)
    putBoolean("isOwn", info.isOwn)
    putDouble("ts", info.timestamp.toDouble())
    val kind = (info.content as? TimelineItemContent.MsgLike)?.content?.kind
    putString("kind", when {
        kind is MsgLikeKind.Message -> "message"
        kind is MsgLikeKind.UnableToDecrypt -> "encrypted"
        kind is MsgLikeKind.Redacted -> "redacted"
        kind != null -> "other"
        else -> "state"
    })
    putStrOrNull(this, "body", (kind as? MsgLikeKind.Message)?.content?.body)
}

/** The latest event of each room, by room id (null where its fetch failed); 20 rooms at a time. */
internal suspend fun MatrixRustNative.latestEvents(roomIds: ReadableArray, promise: Promise) {
    val rl = MatrixRustNative.currentRoomList()
        ?: return promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no roomList (login + startSync first)")
    val ids = (0 until roomIds.size()).mapNotNull { roomIds.getString(it) }
    val out = Arguments.createMap()
    for (chunk in ids.chunked(20)) {
        chunk.zip(latestEventsBatch(chunk, rl)).forEach { (id, m) -> if (m == null) out.putNull(id) else out.putMap(id, m) }
    }
    promise.resolve(out)
}
