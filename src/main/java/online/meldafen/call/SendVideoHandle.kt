package online.meldafen.call

import kotlin.jvm.internal.Ref
import org.gallarel.rustcomponents.sdk.SendAttachmentJoinHandle
import org.gallarel.rustcomponents.sdk.UploadParameters
import org.gallarel.rustcomponents.sdk.UploadSource
import org.gallarel.rustcomponents.sdk.VideoInfo

/**
 * Upload + send video over the subscribed timeline via
 * `Timeline.sendVideo(params, thumbnail, videoInfo)`.
 *
 * Checks the send fence first, then enters the store holder; if the store is being
 * wiped it fails. The holder stays entered once sendVideo returns its handle and is
 * released here only when sendVideo throws.
 */
internal suspend fun MatrixRustNative.sendVideoHandle(
    fence: MatrixRustNative.SendFence,
    roomId: String,
    timelineSub: TimelineSubscriptionState,
    params: UploadParameters,
    thumbSrc: Ref.ObjectRef<UploadSource>,
    videoInfo: VideoInfo
): SendAttachmentJoinHandle {
    requireSameTimelineSub(fence, roomId, timelineSub)
    // This is false while the store is being wiped. The check sits inside try so finally sees the
    // flag.
    var holderOwned = MatrixRustNative.tryEnterStoreHolder()
    try {
        if (!holderOwned) {
            throw IllegalStateException("store is being wiped")
        }
        val handle = timelineSub.timeline.sendVideo(params, thumbSrc.element, videoInfo)
        // After sendVideo returns, the holder stays entered along with the returned handle.
        // Clearing the flag keeps finally from exiting it.
        holderOwned = false
        return handle
    } finally {
        // Only exits when the holder was entered and sendVideo threw.
        if (holderOwned) MatrixRustNative.exitStoreHolder()
    }
}
