package online.meldafen.call

suspend fun resubscribeTimelineForResync(roomId: String, depth: Int?, epoch: Long): Boolean {
    // Falls back to a depth of 40 when none is given
    val resolvedDepth = depth ?: 40
    // An explicit depth, even zero or negative, passes through unchanged.
    return MatrixRustNative.subscribeTimelineCore(roomId, resolvedDepth, epoch)
}
