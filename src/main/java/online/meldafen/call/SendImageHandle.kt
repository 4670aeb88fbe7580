package online.meldafen.call

import org.gallarel.rustcomponents.sdk.ImageInfo
import org.gallarel.rustcomponents.sdk.SendAttachmentJoinHandle
import org.gallarel.rustcomponents.sdk.UploadParameters

/**
 * Same flow as [sendFileHandle], for images: the store holder is left only
 * if starting the send throws.
 */
internal fun MatrixRustNative.sendImageHandle(
  fence: MatrixRustNative.SendFence,
  roomId: String,
  sub: TimelineSubscriptionState,
  params: UploadParameters,
  imageInfo: ImageInfo,
): SendAttachmentJoinHandle {
  // Checked before entering the holder, so a stale subscription throws without touching it.
  requireSameTimelineSub(fence, roomId, sub)
  // A wipe in progress makes this throw before any upload starts.
  if (!MatrixRustNative.tryEnterStoreHolder()) throw IllegalStateException("store is being wiped")
  return try {
    sub.timeline.sendImage(
      params = params,
      // No thumbnail.
      thumbnailSource = null,
      imageInfo = imageInfo,
    )
  } catch (e: Throwable) {
    // The holder is left only if starting the send throws.
    MatrixRustNative.exitStoreHolder()
    throw e
  }
}
