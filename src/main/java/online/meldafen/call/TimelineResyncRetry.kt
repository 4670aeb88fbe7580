/*
 * After a delay, a retry round runs only if the sync epoch is unchanged and it can consume the
 * room's pending flag. All shared per-room state (the pending and scheduled sets, cycle counters,
 * desired depths, abandoned set) is read and changed under timelineStateLock. The scheduled mark
 * is cleared either in the body, just before the re-establish or deferred resync, or otherwise by
 * the finally block. A failed re-establish re-arms the pending flag and schedules another round
 * 2000 ms later, so the rounds chain until one succeeds, the budget runs out, or the epoch or
 * close generation changes.
 */
package online.meldafen.call

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One timeline-resync retry round (launched via
 * [MatrixRustNative.scheduleTimelineResyncRetry]). When the room has no live
 * timeline subscription the round re-establishes it, at most 8 cycles per
 * room; once that budget is exhausted, or the sub is no longer desired, the
 * desync is handed over to JS. With a live subscription a deferred resync is
 * requested instead.
 */
internal suspend fun timelineResyncRetryRound(
    afterMs: Long,
    epoch: Long,
    roomId: String,
    reason: String,
) {
    // Once true, finally leaves the scheduled mark alone, so any mark set after the body cleared
    // it, such as by the rerun below, survives.
    var handover = false
    try {
        delay(afterMs)
        // A round from an earlier sync epoch does nothing, but finally still clears its scheduled
        // mark.
        if (MatrixRustNative.currentSyncEpoch() != epoch) return
        // remove returns true only if the flag was still there, so only one round can act on a
        // given pending request.
        val fire = synchronized(MatrixRustNative.timelineStateLock) {
            MatrixRustNative.timelineResyncPending.remove(roomId)
        }
        if (!fire) return
        if (!MatrixRustNative.isTimelineMirrorDesynced(roomId)) return
        if (!MatrixRustNative.isTimelineSubDesired(roomId)) {
            Log.i(
                "MatrixRustNative",
                "timelineResyncRetry: $roomId not desired — handing over to JS",
            )
            MatrixRustEvents.shared?.notifyTimelineResyncFailed(roomId)
            return
        }
        synchronized(MatrixRustNative.timelineStateLock) {
            MatrixRustNative.timelineResyncRetryScheduled.remove(roomId)
        }
        handover = true
        // The close generation is captured before subscribing so the failure path can tell whether
        // the timeline was closed in the meantime.
        val gen = MatrixRustNative.timelineCloseGenOf(roomId)
        val subId = MatrixRustNative.currentTimelineSubId(roomId)
        if (subId == null) {
            val depth = synchronized(MatrixRustNative.timelineStateLock) {
                MatrixRustNative.timelineDesiredSubs[roomId]
            }
            // The counter is bumped even when over budget: with no entry the first attempt gives
            // 1, and the ninth gives 9, which fails the check.
            val withinBudget = synchronized(MatrixRustNative.timelineStateLock) {
                val c = (MatrixRustNative.timelineResyncCycles[roomId] ?: 0) + 1
                MatrixRustNative.timelineResyncCycles[roomId] = c
                MatrixRustNative.sessionHealCycles++
                c <= 8
            }
            if (!withinBudget) {
                Log.w(
                    "MatrixRustNative",
                    "timelineResyncRetry: $roomId GIVING UP (re-establish budget)",
                )
                synchronized(MatrixRustNative.timelineStateLock) {
                    MatrixRustNative.timelineHealAbandoned.add(roomId)
                }
                MatrixRustEvents.shared?.notifyTimelineResyncFailed(roomId)
                return
            }
            try {
                // Only a timeout, signalled by null, is turned into a failure here, so it shares
                // the catch path with thrown errors.
                when (withTimeoutOrNull(30000L) {
                    subscribeTimelineForResync(roomId, depth, epoch)
                }) {
                    null -> throw IllegalStateException("re-establish timeout")
                    else -> {}
                }
                Log.i(
                    "MatrixRustNative",
                    "timelineResyncRetry: $roomId re-established without resync",
                )
            } catch (e: Throwable) {
                // Cancellation ends the round; it is not a failed re-establish.
                if (e is CancellationException) throw e
                Log.w(
                    "MatrixRustNative",
                    "timelineResyncRetry: $roomId re-establish failed: ${e.message}",
                )
                // A rerun happens only for the same epoch and close generation; it restores a
                // dropped desired depth, using the same default of 40, and re-adds the pending
                // flag so the next round's remove succeeds.
                val rerun = synchronized(MatrixRustNative.timelineStateLock) {
                    if (MatrixRustNative.currentSyncEpoch() != epoch
                        || (MatrixRustNative.timelineCloseGen[roomId] ?: 0L) != gen
                    ) return@synchronized false
                    if (!MatrixRustNative.timelineDesiredSubs.containsKey(roomId)) {
                        MatrixRustNative.timelineDesiredSubs[roomId] = depth ?: 40
                    }
                    MatrixRustNative.timelineResyncPending.add(roomId)
                    true
                }
                if (rerun) {
                    MatrixRustNative.scheduleTimelineResyncRetry(
                        roomId,
                        2000L,
                        reason,
                        epoch,
                    )
                } else {
                    // With a rerun scheduled native keeps the desync; JS is told only when none is.
                    MatrixRustEvents.shared?.notifyTimelineResyncFailed(roomId)
                }
            }
            return
        }
        // With a live subscription its id is passed on, and the reason is tagged as deferred.
        MatrixRustNative.requestTimelineResync(roomId, epoch, "deferred:$reason", subId)
    } finally {
        synchronized(MatrixRustNative.timelineStateLock) {
            if (!handover) MatrixRustNative.timelineResyncRetryScheduled.remove(roomId)
        }
    }
}
