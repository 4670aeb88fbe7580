package online.meldafen.call

import org.gallarel.rustcomponents.sdk.RoomMessageEventContentWithoutRelation
import org.gallarel.rustcomponents.sdk.SendHandle

/**
 * Sends pre-built message content over the subscribed timeline after checking that the
 * subscription still matches the send fence. Returns the SendHandle.
 */
internal suspend fun MatrixRustNative.sendTextMessageHandle(
    fence: MatrixRustNative.SendFence,
    roomId: String,
    timelineSub: TimelineSubscriptionState,
    content: RoomMessageEventContentWithoutRelation,
): SendHandle {
    // The fence is checked before send so that content does not go out on a subscription the fence
    // no longer matches.
    requireSameTimelineSub(fence, roomId, timelineSub)
    return timelineSub.timeline.send(content)
}
