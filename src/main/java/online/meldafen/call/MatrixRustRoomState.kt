package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

import kotlinx.coroutines.launch

/*
 * A room's state beyond its timeline: its summary, its call state (with the call intent fetched in
 * the background and pushed as roomCallStateChanged) and the typing lease JS holds on it.
 */

data class HeroSnapshot(val userId: String, val displayName: String?, val avatarUrl: String?)

/** The room's summary (name, topic, members, heroes, encryption). */
internal fun readRoomInfo(roomId: String, promise: Promise) {
    val rl = MatrixRustNative.currentRoomList()
        ?: return promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no roomList (login + startSync first)")
    try {
        promise.resolve(RoomInfoSnapshot.from(rl.room(roomId)).toWritableMap())
    } catch (t: Throwable) {
        promise.reject("MATRIX_RUST_ROOM_INFO_FAILED", "rust-sdk room info failed: ${t.message}", t)
    }
}

// ---------------- call state ----------------

/**
 * The room's call state from its members' call memberships, keeping the intent known so far; the
 * intent itself is fetched in the background and pushed as roomCallStateChanged when it changes.
 */
internal fun readRoomCallState(roomId: String, promise: Promise) {
    val rl = MatrixRustNative.currentRoomList()
        ?: return promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no roomList (login + startSync first)")
    try {
        val fresh = RoomCallState.from(rl.room(roomId))
        val state = synchronized(MatrixRustNative.callStateLock) {
            val held = MatrixRustNative.roomCallStates[roomId]
            val next = fresh.inheritingIntentFrom(held)
            if (held != null && next.sameFieldsAs(held)) {
                held
            } else {
                next.withSeq((held?.seq ?: 0L) + 1).also { MatrixRustNative.roomCallStates[roomId] = it }
            }
        }
        MatrixRustNative.scheduleCallIntentFetch(roomId)
        promise.resolve(Arguments.createMap().also { state.fillInto(it) })
    } catch (t: Throwable) {
        promise.reject("MATRIX_RUST_ROOM_CALL_STATE_FAILED", "rust-sdk room call state failed: ${t.message}", t)
    }
}

/**
 * Launches a call-intent fetch for the room, or, while one runs, asks for a follow-up. A superseded
 * merge is retried at most 3 times.
 */
fun MatrixRustNative.Companion.scheduleCallIntentFetch(roomId: String, attempt: Int = 0, allowClearing: Boolean = false) {
    if (attempt > 3) return
    val rl = currentRoomList() ?: return
    val expectedSeq = synchronized(callStateLock) {
        if (!callIntentFetchInFlight.add(roomId)) {
            callIntentFetchPending.add(roomId)
            return
        }
        roomCallStates[roomId]?.seq ?: 0L
    }
    val epoch = currentSyncEpoch()
    bgScope.launch { runCallIntentFetch(rl, roomId, epoch, expectedSeq, allowClearing, attempt) }
}

/** Ends the room's fetch; true when a follow-up was asked for meanwhile. */
fun MatrixRustNative.Companion.finishCallIntentFetch(roomId: String): Boolean = synchronized(callStateLock) {
    callIntentFetchInFlight.remove(roomId)
    callIntentFetchPending.remove(roomId)
}

/**
 * Adopts the fetched state if the room's seq is still [expectedSeq] and the sync still [epoch]. Unless
 * clearing is allowed, a fetched call without an intent keeps the intent held.
 */
fun MatrixRustNative.Companion.mergeRoomCallIntent(
    roomId: String,
    expectedSeq: Long,
    epoch: Long,
    state: RoomCallState,
    allowClearing: Boolean,
): RoomCallApply = synchronized(callStateLock) {
    val held = roomCallStates[roomId] ?: return RoomCallApply.Missing
    if (held.seq != expectedSeq || currentSyncEpoch() != epoch) return RoomCallApply.Superseded
    val next = if (allowClearing) state else state.inheritingIntentFrom(held)
    if (next.sameFieldsAs(held)) return RoomCallApply.Unchanged
    val applied = next.withSeq(held.seq + 1)
    roomCallStates[roomId] = applied
    RoomCallApply.Applied(RoomCallReport(roomId, applied, changed = true))
}

fun MatrixRustNative.Companion.emitCallReport(report: RoomCallReport, epoch: Long) {
    if (!report.changed || currentSyncEpoch() != epoch) return
    MatrixRustEvents.shared?.notifyRoomCallState(report.state.eventBody(report.roomId))
}

// ---------------- typing ----------------

/** A new typing attempt with its own token; subscribeTypingCore reserves the room's lease for it. */
fun MatrixRustNative.Companion.newTypingAttempt(): MatrixRustNative.Companion.TypingAttempt =
    synchronized(typingLock) { MatrixRustNative.Companion.TypingAttempt(++typingNonceSeq) }

/**
 * Takes the room's typing lease for [attempt] (a lease held before is dropped) and subscribes its
 * typing notifications under the current sync epoch. Returns the lease token.
 */
suspend fun MatrixRustNative.Companion.subscribeTypingCore(roomId: String, attempt: MatrixRustNative.Companion.TypingAttempt): Long {
    val rl = currentRoomList()
        ?: throw MatrixRustNative.Companion.TypingSubscribeException("MATRIX_RUST_NOT_LOGGED_IN", "no roomList (login + startSync first)")
    val epoch = currentSyncEpoch()
    // The nonce is set before subscribing, so the first typing update is not dropped as stale.
    val nonce = synchronized(typingLock) {
        typingLeases.put(roomId, attempt)?.takeIf { it !== attempt }?.handle?.cancel()
        (++typingNonceSeq).also { attempt.nonce = it }
    }
    if (!subscribeTypingHandle(rl, roomId, epoch, attempt, nonce)) {
        throw MatrixRustNative.Companion.TypingSubscribeException("MATRIX_RUST_TYPING_SUPERSEDED", "typing lease of $roomId was taken meanwhile")
    }
    return attempt.token
}

/** Releases the room's typing lease if it still belongs to [token]; true when it did. */
fun MatrixRustNative.Companion.releaseTypingAttemptIfMine(roomId: String, token: Long): Boolean {
    val mine = synchronized(typingLock) {
        if (typingLeases[roomId]?.token != token) return false
        typingLeases.remove(roomId)
    }
    mine?.handle?.cancel()
    return true
}
