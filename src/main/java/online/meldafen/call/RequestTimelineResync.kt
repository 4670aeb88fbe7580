/*
 * Heals a room's timeline mirror by removing its current subscription and recreating it,
 * serialized by the resync gate. Each decision rechecks the sync epoch, the room's close
 * generation and the subscription id under timelineStateLock, so a close or a new sync that
 * arrives while queued or across an await stops the work. On every exit from the try block,
 * cleanup clears the in-flight mark, may notify listeners, and schedules a 2 s retry while the
 * room sits in timelineResyncPending.
 */
package online.meldafen.call

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/**
 * In-place timeline resync, run under the resync gate:
 *   1. close the old sub,
 *   2. run up to 3 recreate attempts (30 s each, backoff 300*n ms between failures).
 *
 * After the attempts fail, the room is parked in timelineResyncPending so the retry can
 * drain it. Supersede guard: bails if close-gen/epoch/subId changed while queued or
 * across awaits.
 */
internal suspend fun MatrixRustNative.Companion.requestTimelineResync(roomId: String, epoch: Long, reason: String, subId: Long) {
    resyncGate.withPermit {
        // This exit comes before the try block, so cleanup does not run and only the in-flight
        // mark is cleared here.
        if (!isTimelineMirrorDesynced(roomId)) {
            synchronized(timelineStateLock) { timelineResyncInFlight.remove(roomId) }
            Log.i("MatrixRustNative", "requestTimelineResync: $roomId healed while queued — skip"); return@withPermit
        }
        // The close generation is captured up front, so a later mismatch means the room was closed
        // after this point.
        val gen = timelineCloseGenOf(roomId)
        var notify = false
        // Runs from finally on every exit of the try, including the superseded returns and
        // rethrown cancellation. notify stays false until the old sub has actually been removed.
        fun cleanup() {
            synchronized(timelineStateLock) { timelineResyncInFlight.remove(roomId) }
            if (notify) MatrixRustEvents.shared?.notifyRoomChanged(roomId)
            val again = synchronized(timelineStateLock) { timelineResyncPending.contains(roomId) }
            if (again) scheduleTimelineResyncRetry(roomId, 2_000, reason, epoch)
        }
        try {
            var ok = false
            // Read before the sub is removed so the recreate keeps the same window size. 40 is the
            // fallback when none was recorded.
            val desired = synchronized(timelineStateLock) { timelineDesiredSubs[roomId] }
            val old = synchronized(timelineStateLock) {
                if (currentSyncEpoch() != epoch) return@synchronized null
                val current = timelineSubs[roomId]
                // Removes the sub only if it is still the one this request was raised for. Any
                // other sub, or none, yields null and the request counts as superseded.
                if (current != null && current.subId == subId) { timelinePendingSubId.remove(roomId); timelineSubs.remove(roomId) } else null
            }
            if (old == null) {
                Log.i("MatrixRustNative", "requestTimelineResync: $roomId superseded (epoch/subId) — skip")
                if (currentSyncEpoch() == epoch && isTimelineMirrorDesynced(roomId)) {
                    synchronized(timelineStateLock) { timelineResyncPending.add(roomId) }
                    scheduleTimelineResyncRetry(roomId, 2_000, reason, epoch)
                }
                return@withPermit
            }
            notify = true
            closeTimelineSub(old)

            // 3 attempts, backoff 300*n ms, 30 s per attempt.
            var attempt = 0; var closedByUser = false
            // Failures on attempts 1 and 2 wait 300 ms and 600 ms. A third failure ends the loop
            // with no wait, so the worst case is about 90.9 s.
            while (!ok && attempt < 3) {
                attempt++
                // Supersede guard across each round (a close mid-loop must stop us).
                val stillCurrent = synchronized(timelineStateLock) {
                    if (currentSyncEpoch() != epoch) return@synchronized false
                    val cg = timelineCloseGen[roomId] ?: 0L
                    if (cg != gen) return@synchronized false
                    // Restores a dropped desired entry so the recreate and any later retry still
                    // have a window size.
                    if (!timelineDesiredSubs.containsKey(roomId)) timelineDesiredSubs[roomId] = desired ?: 40
                    true
                }
                // An epoch or close-generation change sets closedByUser, which skips the failure
                // count and the room-changed notification.
                if (!stillCurrent) { closedByUser = true; break }

                try {
                    // withTimeoutOrNull yields null only on the 30 s timeout. A true result means
                    // the attempt was superseded, and false means it succeeded.
                    val superseded = withTimeoutOrNull(30_000L) { resubscribeTimelineForResync(roomId, desired, epoch) }
                    if (superseded == null) {
                        Log.w("MatrixRustNative", "requestTimelineResync: $roomId attempt $attempt TIMED OUT")
                        throw IllegalStateException("resync attempt timeout")
                    }
                    if (superseded) {
                        // Superseded → bail, re-arm pending if the mirror is still desynced.
                        Log.i("MatrixRustNative", "requestTimelineResync: $roomId superseded during attempt $attempt")
                        if (currentSyncEpoch() == epoch && isTimelineMirrorDesynced(roomId)) {
                            synchronized(timelineStateLock) { timelineResyncPending.add(roomId) }
                        }
                        // The finally block still runs cleanup, which schedules a retry if the
                        // room was parked just above.
                        return@withPermit
                    }
                    ok = true
                } catch (e: Throwable) {
                    // Cancellation ends the resync; it is not a failed attempt.
                    if (e is CancellationException) throw e
                    Log.w("MatrixRustNative", "requestTimelineResync: $roomId attempt $attempt failed: ${e.message}")
                    if (attempt < 3) delay(300L * attempt)
                }
            }
            // After 3 fails re-arm pending + bump session counter.
            if (!ok && !closedByUser) {
                synchronized(timelineStateLock) {
                    // The room is parked only if nothing changed since the sub was closed, so a
                    // room that was closed or re-synced meanwhile is not retried.
                    if (currentSyncEpoch() == epoch && (timelineCloseGen[roomId] ?: 0L) == gen) {
                        if (!timelineDesiredSubs.containsKey(roomId)) timelineDesiredSubs[roomId] = desired ?: 40
                        timelineResyncPending.add(roomId)
                    }
                }
            }
            if (closedByUser) { Log.i("MatrixRustNative", "requestTimelineResync: $roomId closed by user during heal"); notify = false }
            if (!ok && !closedByUser) synchronized(timelineStateLock) { sessionHealFailures += 1 }
            Log.i("MatrixRustNative", "requestTimelineResync: $roomId ok=$ok reason=$reason")
        } catch (t: Throwable) {
            // Cancellation propagates. Other errors are logged and swallowed, and cleanup still
            // runs from finally.
            if (t is CancellationException) throw t
            Log.w("MatrixRustNative", "requestTimelineResync: $roomId threw: ${t.message}")
        } finally {
            cleanup()
        }
    }
}
