package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.File
import org.gallarel.rustcomponents.sdk.MediaSource

/**
 * `downloadMediaThumbnail(sourceSpec, width, height)` — server-side thumbnail
 * of the requested size for an mxc URL or a MediaSource JSON. Caches under
 * `workmsg-media-v3-thumb` alongside the full-res cache from `downloadMedia`
 * and resolves with the cached file's path and size.
 */
internal suspend fun downloadMediaThumbnail(
    promise: Promise,
    width: Double,
    height: Double,
    sourceSpec: String,
    owner: MatrixRustNative,
) {
    val c = MatrixRustNative.client
    if (c == null) { promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no client"); return }
    val ctx = MatrixRustNative.appContext
    if (ctx == null) { promise.reject("MATRIX_RUST_NO_CONTEXT", "no app context"); return }

    // toInt() truncates, and zero, negative or NaN sizes become 1. For example, 320.9 gives 320
    // and 0.4 gives 1.
    val w = Math.max(1, width.toInt())
    val h = Math.max(1, height.toInt())
    var source: MediaSource? = null
    var tmp: File? = null
    try {
        source = when {
            // JSON path: only the server-hosted plaintext thumbnail is
            // fetched, so refuse JSON sources marked encrypted
            // (key/iv/hashes/file present).
            sourceSpec.startsWith("{") -> {
                // This is a plain substring test, so any of these quoted names anywhere in the
                // JSON rejects the request. The return still runs the finally, with source still
                // null.
                if (sourceSpec.contains("\"key\"") || sourceSpec.contains("\"iv\"") ||
                    sourceSpec.contains("\"hashes\"") || sourceSpec.contains("\"file\"")) {
                    promise.reject("MATRIX_RUST_THUMB_ENCRYPTED", "encrypted source has no server thumbnail")
                    return
                }
                MediaSource.fromJson(sourceSpec)
            }
            else -> MediaSource.fromUrl(sourceSpec)
        }

        val dir = File(ctx.cacheDir, "workmsg-media-v3-thumb").apply { if (!exists()) mkdirs() }
        // Same 200-character key tail as downloadMedia. Each w×h gets its own file, always named
        // .jpg.
        val keyTail = if (sourceSpec.length <= 200) sourceSpec else sourceSpec.takeLast(200)
        val hash = sha1Hex(keyTail).take(20)
        val target = File(dir, "$hash-${w}x${h}.jpg")
        if (target.exists() && target.length() > 0) {
            val out = Arguments.createMap()
            out.putString("path", target.path)
            out.putDouble("size", target.length().toDouble())
            promise.resolve(out)
            return
        }
        // An empty cached file is dropped before fetching again.
        if (target.exists()) target.delete()

        // Ask the homeserver for a thumbnail of the requested size.
        val bytes = c.getMediaThumbnail(source, w.toULong(), h.toULong())
        if (bytes.isEmpty()) {
            promise.reject("MATRIX_RUST_THUMB_EMPTY", "server returned empty thumbnail")
            return
        }
        // Writing to a unique temp file and then renaming means readers never see a partial
        // target. The nanoTime suffix keeps concurrent calls from sharing a temp name.
        tmp = File(dir, "$hash-${w}x${h}.jpg.part-${System.nanoTime()}")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(target)) {
            tmp.delete()
            // The rename can fail because another call already produced the target. A non-empty
            // target is then used as is.
            if (!(target.exists() && target.length() > 0)) {
                promise.reject("MATRIX_RUST_THUMB_FAILED", "thumbnail cache write failed")
                return
            }
        }
        val out = Arguments.createMap()
        out.putString("path", target.path)
        out.putDouble("size", target.length().toDouble())
        promise.resolve(out)
    } catch (e: Throwable) {
        tmp?.delete()
        Log.w("MatrixRustNative", "downloadMediaThumbnail failed: $e")
        promise.reject(
            "MATRIX_RUST_THUMB_FAILED",
            "rust-sdk getMediaThumbnail failed: ${owner.errDetail(e)}",
            e,
        )
    } finally {
        try { source?.destroy() } catch (_: Throwable) {}
    }
}
