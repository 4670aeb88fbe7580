package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.gallarel.rustcomponents.sdk.Client
import org.gallarel.rustcomponents.sdk.EventTimelineItem
import org.gallarel.rustcomponents.sdk.RoomList
import org.gallarel.rustcomponents.sdk.RoomSendQueueUpdate
import org.gallarel.rustcomponents.sdk.TimelineDiff
import org.json.JSONObject

/*
 * The sync of MatrixRustNative: the sync service and room list of the published client, the
 * listeners registered with it (send queue, UTDs, network), and what a (re)start restores — the
 * timeline subscriptions and typing leases JS wants.
 */

fun MatrixRustNative.Companion.currentRoomList(): RoomList? = roomList

fun MatrixRustNative.Companion.currentSyncEpoch(): Long = syncEpoch.get()

/**
 * Brings the sync service and its room list up for the published client, with the send-queue
 * listener (and its re-enable backoff), the UTD collector and the network watch registered.
 * Resolves `{ok:false}` without a client. Call with the lifecycle mutex held.
 */
internal suspend fun MatrixRustNative.startSyncLocked(): WritableMap {
    val out = Arguments.createMap()
    val c = MatrixRustNative.client
    if (c == null) {
        out.putBoolean("ok", false)
        out.putString("reason", "no active client (login first)")
        return out
    }
    if (MatrixRustNative.syncService == null) {
        val svc = c.syncService().finish()
        val rl = svc.roomListService().allRooms()
        c.setUtdDelegate(UtdCauseCollector("sync"))
        svc.start()
        registerSendQueueListener(c)
        MatrixRustNative.syncService = svc
        MatrixRustNative.roomList = rl
        MatrixRustNative.syncEpoch.incrementAndGet()
        MatrixRustNative.appContext?.let { NetRecovery.start(it) }
        MatrixRustNative.diag("startSync: sync running (epoch ${MatrixRustNative.currentSyncEpoch()})")
    }
    out.putBoolean("ok", true)
    out.putDouble("syncEpoch", MatrixRustNative.currentSyncEpoch().toDouble())
    return out
}

private fun MatrixRustNative.registerSendQueueListener(c: Client) {
    val s = checkNotNull(MatrixRustNative.currentSessionSnapshot()) { "no session" }
    val generation = MatrixRustNative.currentSessionGeneration()
    val backoff = SendQueueReenableBackoff()
    synchronized(MatrixRustNative.sendQueueReenableJobLock) {
        MatrixRustNative.sendQueueReenableJob?.cancel()
        MatrixRustNative.sendQueueReenableJob = null
        MatrixRustNative.sendQueueReenableBackoff = backoff
    }
    val listener = SendQueueListener(
        this, backoff, c, NetRecovery.AppSessionSnapshot(s.userId, generation),
        MatrixRustNative.currentClientEpochOrNull() ?: 0L, s.userId, generation,
    )
    MatrixRustNative.sendQueueHandle = c.subscribeToSendQueueUpdates(listener)
}

/**
 * Stops the sync and what hangs on it: the network watch, the send-queue listener and its re-enable
 * job, the live timeline subscriptions and typing subscriptions. With [forget] (logout, teardown)
 * the subscriptions JS wanted are forgotten too. Call with the lifecycle mutex held.
 */
internal suspend fun MatrixRustNative.stopSyncCoreLocked(forget: Boolean) {
    val svc = MatrixRustNative.syncService
    MatrixRustNative.appContext?.let { NetRecovery.stop(it) }
    MatrixRustNative.syncService = null
    MatrixRustNative.roomList = null
    MatrixRustNative.syncEpoch.incrementAndGet()
    MatrixRustNative.sendQueueHandle?.cancel()
    MatrixRustNative.sendQueueHandle = null
    synchronized(MatrixRustNative.sendQueueReenableJobLock) {
        MatrixRustNative.sendQueueReenableJob?.cancel()
        MatrixRustNative.sendQueueReenableJob = null
        MatrixRustNative.sendQueueReenableBackoff = null
    }
    val subs = synchronized(MatrixRustNative.timelineStateLock) {
        val live = MatrixRustNative.timelineSubs.values.toList()
        MatrixRustNative.timelineSubs.clear()
        MatrixRustNative.timelinePendingSubId.clear()
        if (forget) {
            MatrixRustNative.timelineDesiredSubs.clear()
            MatrixRustNative.timelineItems.clear()
            MatrixRustNative.timelineMirrorDesynced.clear()
        }
        live
    }
    subs.forEach { MatrixRustNative.closeTimelineSub(it) }
    synchronized(MatrixRustNative.typingLock) {
        MatrixRustNative.typingLeases.values.forEach { it.handle?.cancel() }
        if (forget) MatrixRustNative.typingLeases.clear()
    }
    svc?.stop()
}

/** Drops the session verifier and any in-flight verification. */
fun MatrixRustNative.Companion.disposeSessionVerifier() {
    synchronized(verifyLock) {
        sessionVerifier?.setDelegate(null)
        sessionVerifier = null
        clearVerifyStateLocked()
    }
}

// ---------------- timeline subscriptions ----------------

fun MatrixRustNative.Companion.timelineSub(roomId: String): TimelineSubscriptionState? =
    synchronized(timelineStateLock) { timelineSubs[roomId] }

/**
 * Subscribes the room's live timeline ([depth] events paginated back) and marks it desired. True
 * when the room already had a subscription (or one in progress), or this one was superseded.
 */
suspend fun MatrixRustNative.Companion.subscribeTimelineCore(roomId: String, depth: Int, epoch: Long = currentSyncEpoch()): Boolean {
    val rl = currentRoomList() ?: throw MatrixRustNative.Companion.MissingRoomListException()
    val subId = synchronized(timelineStateLock) {
        timelineDesiredSubs[roomId] = depth
        if (timelineSubs.containsKey(roomId) || timelinePendingSubId.containsKey(roomId)) return true
        (++timelineSubSeq).also { timelinePendingSubId[roomId] = it }
    }
    try {
        val timeline = rl.room(roomId).timeline()
        val listener = TimelineDiffListener(roomId, epoch, subId)
        val state = TimelineSubscriptionState(timeline, listener, timeline.addListener(listener), subId, depth)
        if (depth > 0) {
            try {
                timeline.paginateBackwards(depth.coerceAtMost(500).toUShort())
            } catch (t: Throwable) {
                closeTimelineSub(state)
                throw t
            }
        }
        val superseded = synchronized(timelineStateLock) {
            if (timelinePendingSubId[roomId] != subId || currentSyncEpoch() != epoch) {
                true
            } else {
                timelinePendingSubId.remove(roomId)
                timelineSubs[roomId] = state
                false
            }
        }
        if (superseded) closeTimelineSub(state)
        return superseded
    } catch (t: Throwable) {
        synchronized(timelineStateLock) { if (timelinePendingSubId[roomId] == subId) timelinePendingSubId.remove(roomId) }
        throw t
    }
}

/** Closes the subscription's listener and timeline. */
fun MatrixRustNative.Companion.closeTimelineSub(state: TimelineSubscriptionState) {
    state.handle.cancel()
    state.timeline.destroy()
}

/** Re-subscribes every room JS wants; one failing room does not keep the others back. */
internal suspend fun MatrixRustNative.restoreDesiredTimelineSubs() {
    val desired = synchronized(MatrixRustNative.timelineStateLock) { MatrixRustNative.timelineDesiredSubs.toMap() }
    for ((roomId, depth) in desired) {
        try {
            MatrixRustNative.subscribeTimelineCore(roomId, depth)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            MatrixRustNative.diag("startSync: restore timeline $roomId failed: ${errDetail(t)}", Log.WARN)
        }
    }
}

/**
 * Applies the diffs of a live subscription (current epoch and subId) to the room's item mirror and
 * tells JS that the room changed. A diff the mirror cannot apply (an index out of range) marks it
 * desynced, ignores what follows until a Reset, and launches one resync of the room.
 */
fun MatrixRustNative.Companion.applyTimelineDiff(epoch: Long, subId: Long, roomId: String, diff: List<TimelineDiff>) {
    var resync = false
    val current = synchronized(timelineStateLock) {
        if (currentSyncEpoch() != epoch || (timelineSubs[roomId]?.subId != subId && timelinePendingSubId[roomId] != subId)) {
            return@synchronized false
        }
        val items = timelineItems.getOrPut(roomId) { ArrayList() }
        fun snap(item: EventTimelineItem) = TimelineItemSnapshot.from(item, myUserId, extractSignature = true, extractSavedMeta = true)
        for (d in diff) {
            if (d is TimelineDiff.Reset) {
                items.clear()
                d.values.mapTo(items, ::snap)
                timelineMirrorDesynced.remove(roomId)
                continue
            }
            if (roomId in timelineMirrorDesynced) continue
            val applied = when (d) {
                is TimelineDiff.PushFront -> { items.add(0, snap(d.value)); true }
                is TimelineDiff.PushBack -> { items.add(snap(d.value)); true }
                is TimelineDiff.Insert -> (d.index in 0..items.size).also { if (it) items.add(d.index, snap(d.value)) }
                is TimelineDiff.Set -> (d.index in items.indices).also { if (it) items[d.index] = snap(d.value) }
                is TimelineDiff.Remove -> (d.index in items.indices).also { if (it) items.removeAt(d.index) }
                is TimelineDiff.Reset -> true
            }
            if (!applied) {
                timelineMirrorDesynced.add(roomId)
                if (timelineResyncInFlight.add(roomId)) resync = true
            }
        }
        true
    }
    if (resync) {
        diag("timeline mirror of $roomId desynced (sub $subId): resync", Log.WARN)
        bgScope.launch { requestTimelineResync(roomId, epoch, "diff", subId) }
    }
    if (current && diff.isNotEmpty()) MatrixRustEvents.shared?.notifyRoomChanged(roomId)
}

// ---------------- typing leases ----------------

/** Subscribes the typing notifications of every lease again, under the current sync epoch. */
suspend fun MatrixRustNative.Companion.restoreTypingLeases() {
    val rl = currentRoomList() ?: return
    val epoch = currentSyncEpoch()
    val leases = synchronized(typingLock) { typingLeases.toMap() }
    for ((roomId, lease) in leases) {
        // The nonce is set before subscribing, so the first typing update is not dropped as stale.
        val nonce = synchronized(typingLock) {
            if (typingLeases[roomId] !== lease) return@synchronized null
            lease.handle?.cancel()
            lease.handle = null
            (++typingNonceSeq).also { lease.nonce = it }
        } ?: continue
        subscribeTypingHandle(rl, roomId, epoch, lease, nonce)
    }
}

/** Subscribes the room's typing notifications under [nonce]; the handle is kept only while [lease] still holds the room with that nonce. */
internal suspend fun MatrixRustNative.Companion.subscribeTypingHandle(
    rl: RoomList, roomId: String, epoch: Long, lease: MatrixRustNative.Companion.TypingAttempt, nonce: Long,
): Boolean {
    val handle = rl.room(roomId).subscribeToTypingNotifications(TypingListener(roomId, epoch, nonce))
    val kept = synchronized(typingLock) {
        if (typingLeases[roomId] !== lease || lease.nonce != nonce) return@synchronized false
        lease.handle = handle
        true
    }
    if (!kept) handle.cancel()
    return kept
}

/** The next emit sequence of the room's typing updates; null for a stale lease nonce. */
fun MatrixRustNative.Companion.nextTypingEmitSeq(roomId: String, nonce: Long): Long? = synchronized(typingLock) {
    if (typingLeases[roomId]?.nonce != nonce) return null
    val seq = (typingEmitSeq[roomId] ?: 0L) + 1
    typingEmitSeq[roomId] = seq
    seq
}

// ---------------- send queue ----------------

/** Passes a send-queue update of the current client to JS as `sendQueueChanged`, on the main looper. */
fun MatrixRustNative.Companion.sqApply(clientEpoch: Long, roomId: String, update: RoomSendQueueUpdate) {
    if (currentClientEpochOrNull() != clientEpoch) return
    val body = Arguments.createMap()
    body.putString("roomId", roomId)
    when (update) {
        is RoomSendQueueUpdate.NewLocalEvent -> {
            body.putString("type", "newLocalEvent")
            body.putString("transactionId", update.transactionId)
        }
        is RoomSendQueueUpdate.SendError -> {
            body.putString("type", "sendError")
            body.putString("transactionId", update.transactionId)
            body.putString("error", update.error)
            body.putBoolean("isRecoverable", update.isRecoverable)
        }
        is RoomSendQueueUpdate.SentEvent -> {
            body.putString("type", "sentEvent")
            body.putString("transactionId", update.transactionId)
            body.putString("eventId", update.eventId)
        }
        is RoomSendQueueUpdate.RetryEvent -> {
            body.putString("type", "retryEvent")
            body.putString("transactionId", update.transactionId)
        }
    }
    sqMainHandler.post { MatrixRustEvents.shared?.notifySendQueueChanged(body) }
}

/** At most one send error per room and minute goes to the diagnostics; the rest to logcat. */
fun MatrixRustNative.Companion.shouldDiagSendError(roomId: String, nowMs: Long): Boolean = synchronized(sendErrorDiagAt) {
    val last = sendErrorDiagAt[roomId]
    if (last != null && nowMs - last < 60_000L) return false
    sendErrorDiagAt[roomId] = nowMs
    true
}

/** The versions endpoint answered with at least one supported version. */
fun MatrixRustNative.Companion.netVersionsBodyOk(body: String): Boolean =
    runCatching { (JSONObject(body).optJSONArray("versions")?.length() ?: 0) > 0 }.getOrDefault(false)
