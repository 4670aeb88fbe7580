package online.meldafen.call

import org.gallarel.rustcomponents.sdk.RoomMessageEventContentWithoutRelation
import org.gallarel.rustcomponents.sdk.SendHandle

/**
 * Checks the timeline subscription still matches the fence, then sends the
 * content on its timeline.
 */
internal suspend fun MatrixRustNative.sendHtmlMessageHandle(
  fence: MatrixRustNative.SendFence,
  roomId: String,
  sub: TimelineSubscriptionState,
  content: RoomMessageEventContentWithoutRelation,
): SendHandle {
  // This throws before sending if the subscription no longer matches the fence, so content never
  // reaches a stale timeline.
  requireSameTimelineSub(fence, roomId, sub)
  return sub.timeline.send(content)
}
