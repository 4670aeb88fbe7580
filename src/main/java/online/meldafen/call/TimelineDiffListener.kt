package online.meldafen.call

import org.gallarel.rustcomponents.sdk.TimelineDiff
import org.gallarel.rustcomponents.sdk.TimelineListener

/**
 * Пробрасывает диффы timeline комнаты в `MatrixRustNative` вместе с epoch и subId подписки.
 */
class TimelineDiffListener(
    private val roomId: String,
    private val epoch: Long,
    private val subId: Long,
) : TimelineListener {
    override fun onUpdate(diff: List<TimelineDiff>) {
        // Every diff is forwarded with the epoch and subId fixed at construction; no filtering
        // happens here.
        MatrixRustNative.applyTimelineDiff(epoch, subId, roomId, diff)
    }
}
