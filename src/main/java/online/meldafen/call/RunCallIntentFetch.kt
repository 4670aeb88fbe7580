package online.meldafen.call

import org.gallarel.rustcomponents.sdk.RoomList

/**
 * One call-intent fetch-merge round for [roomId] on [rl]. A failed room-info
 * read ends the round quietly. [MatrixRustNative.finishCallIntentFetch] runs
 * in a `finally`, so every exit either starts the pending follow-up fetch or,
 * when the merge was superseded, retries with the next attempt; a real
 * failure is re-thrown after that handoff.
 */
internal suspend fun runCallIntentFetch(
    rl: RoomList,
    roomId: String,
    myEpoch: Long,
    expectedSeq: Long,
    allowClearing: Boolean,
    attempt: Int,
) {
    var reschedule = false
    var failure: Throwable? = null
    try {
        val info = try { rl.room(roomId).roomInfo() } catch (_: Throwable) { null }
        // A room-info read from an older sync epoch is dropped, with no merge and no report.
        if (info != null && MatrixRustNative.currentSyncEpoch() == myEpoch) {
            // Merge the state read here; a superseded merge asks for a retry.
            val outcome = MatrixRustNative.mergeRoomCallIntent(
                roomId, expectedSeq, myEpoch,
                RoomCallState.from(info), allowClearing,
            )
            when (outcome) {
                is RoomCallApply.Applied ->
                    MatrixRustNative.emitCallReport(outcome.report, myEpoch)
                RoomCallApply.Superseded -> reschedule = true
                else -> {}
            }
        }
    } catch (t: Throwable) {
        // Held here rather than thrown, so the handoff in finally still runs first.
        failure = t
    } finally {
        // A pending follow-up wins over a retry: it starts over with clearing allowed. Only a
        // superseded merge with nothing pending repeats, with attempt + 1 and the same flag.
        if (MatrixRustNative.finishCallIntentFetch(roomId)) {
            MatrixRustNative.scheduleCallIntentFetch(
                roomId, allowClearing = true,
            )
        } else if (reschedule) {
            MatrixRustNative.scheduleCallIntentFetch(
                roomId, attempt + 1, allowClearing,
            )
        }
    }
    failure?.let { throw it }
}
