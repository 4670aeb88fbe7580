package online.meldafen.call

import org.gallarel.rustcomponents.sdk.FileInfo
import org.gallarel.rustcomponents.sdk.SendAttachmentJoinHandle
import org.gallarel.rustcomponents.sdk.UploadParameters

/**
 * Checks the timeline subscription still matches the fence, enters the store
 * holder and starts the file send. The holder is left only if starting the
 * send throws; on success it stays entered for the returned handle.
 */
internal fun MatrixRustNative.sendFileHandle(
  fence: MatrixRustNative.SendFence,
  roomId: String,
  sub: TimelineSubscriptionState,
  params: UploadParameters,
  fileInfo: FileInfo,
): SendAttachmentJoinHandle {
  // Checked before entering the holder, so a stale subscription throws without touching it.
  requireSameTimelineSub(fence, roomId, sub)
  // A wipe in progress makes this throw before any upload starts.
  if (!MatrixRustNative.tryEnterStoreHolder()) throw IllegalStateException("store is being wiped")
  return try {
    sub.timeline.sendFile(params = params, fileInfo = fileInfo)
  } catch (e: Throwable) {
    // The holder is left only on this failure path. On success, the returned handle keeps it
    // entered.
    MatrixRustNative.exitStoreHolder()
    throw e
  }
}
