package online.meldafen.call

import android.media.MediaMetadataRetriever

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

import java.io.File
import java.time.Duration

import kotlin.jvm.internal.Ref

import org.gallarel.rustcomponents.sdk.SendAttachmentJoinHandle
import org.gallarel.rustcomponents.sdk.SendHandle
import org.gallarel.rustcomponents.sdk.UploadParameters
import org.gallarel.rustcomponents.sdk.UploadSource
import org.gallarel.rustcomponents.sdk.VideoInfo

/*
 * Sending on a room's subscribed timeline: the send fence and its check, the runs of the send
 * pieces for the ReactMethods, the video probe, the temp upload cleanup and the send-queue
 * resnapshot.
 */

/** Throws when the room's live subscription is no longer the one the send started on. */
internal fun MatrixRustNative.requireSameTimelineSub(fence: MatrixRustNative.SendFence, roomId: String, sub: TimelineSubscriptionState) {
    if (fence.roomId != roomId || fence.subId != sub.subId || MatrixRustNative.timelineSub(roomId) !== sub) {
        throw IllegalStateException("timeline subscription of $roomId changed since the send started")
    }
}

/** Runs a message send piece on the room's subscription, fenced to it; resolves `{ok:true}` once queued. */
internal suspend fun MatrixRustNative.sendOnTimeline(
    roomId: String,
    promise: Promise,
    send: suspend (MatrixRustNative.SendFence, TimelineSubscriptionState) -> SendHandle,
) {
    val sub = MatrixRustNative.timelineSub(roomId) ?: return promise.reject("MATRIX_RUST_NO_SUB", "no Timeline subscription for room")
    try {
        send(MatrixRustNative.SendFence(roomId, sub.subId), sub).destroy()
        promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
    } catch (t: Throwable) {
        promise.reject("MATRIX_RUST_SEND_FAILED", "rust-sdk send failed: ${t.message}", t)
    }
}

/**
 * Starts an attachment send piece on the room's subscription (fenced to it) with the file at [path],
 * resolves `{ok:true}` once it runs, then reports its end as `sendStatus` through [awaitAttachmentSend].
 * A normalized send copy is claimed for the upload and deleted after it.
 */
internal suspend fun MatrixRustNative.sendAttachment(
    kind: String,
    roomId: String,
    path: String,
    promise: Promise,
    start: suspend (MatrixRustNative.SendFence, TimelineSubscriptionState, UploadParameters, Long) -> SendAttachmentJoinHandle,
) {
    val sub = MatrixRustNative.timelineSub(roomId) ?: return promise.reject("MATRIX_RUST_NO_SUB", "no Timeline subscription for room")
    val fence = MatrixRustNative.SendFence(roomId, sub.subId)
    val file = localFile(path)
    val temp = MatrixRustNative.appContext?.let { NormalizedSendCopies.ownedCopy(file, it) }?.also { NormalizedSendCopies.claim(it) }
    val bytes = file.length()
    val handle = try {
        start(fence, sub, UploadParameters(UploadSource.File(file.path), null, null, null), bytes)
    } catch (t: Throwable) {
        temp?.let { NormalizedSendCopies.release(it) }
        return promise.reject("MATRIX_RUST_SEND_FAILED", "rust-sdk send $kind failed: ${t.message}", t)
    }
    promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
    awaitAttachmentSend(kind, roomId, bytes, handle, temp)
}

/** Deletes a temp upload copy after its send, and its folder once that is empty. */
internal fun cleanupTempUpload(temp: File?) {
    if (temp != null && temp.delete()) temp.parentFile?.delete()
}

/** Width and height as shown (after the rotation) and duration of the video at [path]; null when unreadable. */
internal fun probeVideo(path: String): VideoMeta? {
    val r = MediaMetadataRetriever()
    return try {
        r.setDataSource(path)
        fun num(key: Int) = r.extractMetadata(key)?.toLongOrNull()
        val w = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: return null
        val h = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: return null
        val turned = (num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: 0L) % 180 != 0L
        VideoMeta(if (turned) h else w, if (turned) w else h, num(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: 0L)
    } catch (e: Exception) {
        null
    } finally {
        r.release()
    }
}

internal fun videoInfo(meta: VideoMeta?, mimeType: String, size: Long) = VideoInfo(
    duration = meta?.let { Duration.ofMillis(it.durationMs) },
    height = meta?.height?.toULong(),
    width = meta?.width?.toULong(),
    mimetype = mimeType,
    size = size.toULong(),
    thumbnailSource = null,
)

/** The thumbnail upload of a video send: the file at [path], or none. */
internal fun thumbnailRef(path: String?) = Ref.ObjectRef<UploadSource>().apply {
    if (path != null) element = UploadSource.File(localFile(path).path)
}

internal suspend fun MatrixRustNative.resnapshot(): Boolean = SendQueueResnapshot(this)()

/**
 * Takes the client's send queues afresh: a new listener gets the local echoes still queued, and JS
 * gets them per room as one `sendQueueChanged` of type `snapshot`. Call with the lifecycle mutex held.
 */
internal suspend fun MatrixRustNative.resnapshotLocked(): Boolean {
    val c = MatrixRustNative.client ?: return false
    val lock = Any()
    val done = Ref.BooleanRef()
    val got = HashMap<String, HashSet<String>>()
    c.subscribeToSendQueueUpdates(ResnapshotListener(lock, done, got)).cancel()
    val rooms = Arguments.createMap()
    synchronized(lock) {
        done.element = true
        for ((roomId, txns) in got) rooms.putArray(roomId, Arguments.createArray().apply { txns.forEach { pushString(it) } })
    }
    val body = Arguments.createMap()
    body.putString("type", "snapshot")
    body.putMap("rooms", rooms)
    sqMainHandler.post { MatrixRustEvents.shared?.notifySendQueueChanged(body) }
    return true
}
