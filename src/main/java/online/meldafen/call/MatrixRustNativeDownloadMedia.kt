/*
 * Fetches Matrix media for the React Native side, caches it on disk and resolves the promise with
 * a map of the file's path and size. It first checks that MatrixRustNative has a client and an app
 * context, then builds a cache file name from the source string and the MIME type. A non-empty
 * cached file is returned at once. Otherwise the SDK downloads the file, it is moved or copied
 * into the cache, and the native source and file handle are released on every exit from the try.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.File
import org.gallarel.rustcomponents.sdk.MediaFileHandle
import org.gallarel.rustcomponents.sdk.MediaSource

internal suspend fun downloadMedia(promise: Promise, mxcUri: String, mimeType: String) {
    val c = MatrixRustNative.client
    if (c == null) { promise.reject("MATRIX_RUST_NOT_LOGGED_IN", "no client"); return }
    val ctx = MatrixRustNative.appContext
    if (ctx == null) { promise.reject("MATRIX_RUST_NO_CONTEXT", "no app context"); return }
    // These are declared outside the try so the finally block can destroy whatever was created
    // before a throw.
    var source: MediaSource? = null
    var handle: MediaFileHandle? = null
    try {
        // mxc:// URI or full-blown media source JSON — both accepted.
        source = if (mxcUri.startsWith("{")) MediaSource.fromJson(mxcUri) else MediaSource.fromUrl(mxcUri)

        // Cache layout: /cache/workmsg-media-v3/<first 20 hex of sha1>.<ext>
        val ext = guessExtension(mimeType)
        val dir = File(ctx.cacheDir, "workmsg-media-v3").apply { if (!exists()) mkdirs() }
        // Only the last 200 characters form the cache key. For a 250-character spec, characters 51
        // to 250 are hashed, so specs that differ only in their first 50 characters share one
        // file.
        val keyTail = if (mxcUri.length <= 200) mxcUri else mxcUri.takeLast(200)
        val hash = sha1Hex(keyTail).take(20)
        val target = File(dir, "$hash.$ext")

        // Returning here still runs the finally block, which releases the source.
        if (target.exists() && target.length() > 0) {
            Log.i("MatrixRustNative", "downloadMedia cached → ${target.path} size=${target.length()}")
            val out = Arguments.createMap()
            out.putString("path", target.path)
            out.putDouble("size", target.length().toDouble())
            promise.resolve(out)
            return
        }
        // An empty cached file is dropped before downloading again.
        if (target.exists()) target.delete()

        // We use getMediaFile and persist via handle.persist(path).
        val mt = if (mimeType.isEmpty()) "application/octet-stream" else mimeType
        val fileName = hash + "." + ext
        handle = c.getMediaFile(source, fileName, mt, false, dir.path)
        // False or a throw from persist() falls back to a file copy.
        val persisted = try { handle.persist(target.path) } catch (e: Throwable) {
            Log.w("MatrixRustNative", "downloadMedia persist threw: ${e.message}")
            false
        }
        // If persist fails, the file at handle.path() is copied instead, so the cache still gets
        // the data.
        if (!persisted) {
            // Manual fallback: copy SDK's temp file into our cache.
            val srcFile = File(handle.path())
            target.delete()
            srcFile.copyTo(target, overwrite = true)
        }
        // The size is read from the target after the move or copy, so it reports what is actually
        // in the cache.
        val sz = target.length()
        Log.i("MatrixRustNative", "downloadMedia ok via getMediaFile → ${target.path} size=$sz persisted=$persisted")
        val out = Arguments.createMap()
        out.putString("path", target.path)
        out.putDouble("size", sz.toDouble())
        promise.resolve(out)
    } catch (e: Throwable) {
        Log.w("MatrixRustNative", "downloadMedia failed: $e")
        // Any throw, including one from parsing the source or copying, ends up here with the same
        // code and the cause attached.
        promise.reject("MATRIX_RUST_DOWNLOAD_FAILED", "rust-sdk downloadMedia failed: ${e.message}", e)
    } finally {
        // Each destroy has its own try, so a failure releasing the handle cannot skip releasing
        // the source.
        try { handle?.destroy() } catch (_: Throwable) {}
        try { source?.destroy() } catch (_: Throwable) {}
    }
}
