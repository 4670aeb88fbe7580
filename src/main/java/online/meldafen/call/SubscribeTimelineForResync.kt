package online.meldafen.call

/**
 * The subscribe a timeline resync executes: the resubscribe via
 * [MatrixRustNative.subscribeTimelineCore] with the given desired depth,
 * or 40 when none is recorded.
 */
internal suspend fun subscribeTimelineForResync(roomId: String, depth: Int?, epoch: Long): Boolean =
    MatrixRustNative.subscribeTimelineCore(roomId, depth ?: 40, epoch)
