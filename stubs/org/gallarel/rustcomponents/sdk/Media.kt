// Stand-in for the Rust SDK's media types (MediaSource, MediaFileHandle, the upload parameters and the
// media infos) and the client's media requests: content is stored on the in-memory homeserver under its
// mxc URI; an encrypted room gets an encrypted-file source whose hash is checked on download; thumbnails
// are scaled down from the stored image.
package org.gallarel.rustcomponents.sdk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64

data class ImageInfo(val mimetype: String?, val size: ULong?, val width: ULong?, val height: ULong?)
data class AudioInfo(val duration: java.time.Duration?, val size: ULong?, val mimetype: String?)
data class VideoInfo(val duration: java.time.Duration?, val height: ULong?, val width: ULong?, val mimetype: String?, val size: ULong?, val thumbnailSource: MediaSource?)
data class FileInfo(val mimetype: String?, val size: ULong?)

internal fun infoJson(i: ImageInfo?) = JSONObject().also { o ->
    i?.mimetype?.let { o.put("mimetype", it) }
    i?.size?.let { o.put("size", it.toLong()) }
    i?.width?.let { o.put("w", it.toLong()) }
    i?.height?.let { o.put("h", it.toLong()) }
}

internal fun infoJson(i: AudioInfo?) = JSONObject().also { o ->
    i?.mimetype?.let { o.put("mimetype", it) }
    i?.size?.let { o.put("size", it.toLong()) }
    i?.duration?.let { o.put("duration", it.toMillis()) }
}

internal fun infoJson(i: VideoInfo?) = JSONObject().also { o ->
    i?.mimetype?.let { o.put("mimetype", it) }
    i?.size?.let { o.put("size", it.toLong()) }
    i?.width?.let { o.put("w", it.toLong()) }
    i?.height?.let { o.put("h", it.toLong()) }
    i?.duration?.let { o.put("duration", it.toMillis()) }
    i?.thumbnailSource?.putInto(o, "thumbnail_url", "thumbnail_file")
}

internal fun infoJson(i: FileInfo?) = JSONObject().also { o ->
    i?.mimetype?.let { o.put("mimetype", it) }
    i?.size?.let { o.put("size", it.toLong()) }
}

private fun JSONObject.optULong(k: String) = if (has(k)) optLong(k).toULong() else null
private fun JSONObject.optStr(k: String) = optString(k).takeIf { it.isNotEmpty() }
private fun JSONObject.optMillis(k: String) = if (has(k)) java.time.Duration.ofMillis(optLong(k)) else null

internal fun imageInfoOf(o: JSONObject) = ImageInfo(o.optStr("mimetype"), o.optULong("size"), o.optULong("w"), o.optULong("h"))
internal fun audioInfoOf(o: JSONObject) = AudioInfo(o.optMillis("duration"), o.optULong("size"), o.optStr("mimetype"))
internal fun videoInfoOf(o: JSONObject) = VideoInfo(
    o.optMillis("duration"), o.optULong("h"), o.optULong("w"), o.optStr("mimetype"), o.optULong("size"),
    if (o.has("thumbnail_file") || o.has("thumbnail_url")) MediaSource.fromContent(o, "thumbnail_url", "thumbnail_file") else null,
)
internal fun fileInfoOf(o: JSONObject) = FileInfo(o.optStr("mimetype"), o.optULong("size"))

/** Where media lives: a plain mxc URI, or an encrypted file (the URI plus its key and hash). */
class MediaSource private constructor(private val url: String, private val file: JSONObject?) {
    companion object {
        suspend fun fromJson(json: String): MediaSource {
            val o = JSONObject(json)
            return if (o.has("key")) MediaSource(o.getString("url"), o) else MediaSource(o.getString("url"), null)
        }

        suspend fun fromUrl(url: String): MediaSource {
            if (!url.startsWith("mxc://")) throw ClientException("invalid media URL: $url")
            return MediaSource(url, null)
        }

        internal fun fromContent(c: JSONObject, urlKey: String = "url", fileKey: String = "file"): MediaSource =
            c.optJSONObject(fileKey)?.let { MediaSource(it.getString("url"), it) } ?: MediaSource(c.optString(urlKey), null)

        internal fun encrypted(url: String, bytes: ByteArray): MediaSource {
            val key = ByteArray(32).also { InMemoryHomeserver.random.nextBytes(it) }
            val iv = ByteArray(16).also { InMemoryHomeserver.random.nextBytes(it) }
            val b64 = Base64.getUrlEncoder().withoutPadding()
            val file = JSONObject().put("url", url).put("v", "v2")
                .put("key", JSONObject().put("kty", "oct").put("alg", "A256CTR").put("ext", true).put("k", b64.encodeToString(key)))
                .put("iv", Base64.getEncoder().withoutPadding().encodeToString(iv))
                .put("hashes", JSONObject().put("sha256", sha256(bytes)))
            return MediaSource(url, file)
        }

        internal fun sha256(bytes: ByteArray): String =
            Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))
    }

    fun url(): String = url

    fun toJson(): String = (file ?: JSONObject().put("url", url)).toString()

    internal fun putInto(o: JSONObject, urlKey: String = "url", fileKey: String = "file") {
        if (file != null) o.put(fileKey, JSONObject(file.toString())) else o.put(urlKey, url)
    }

    /** The plain bytes from the server; an encrypted file must match its hash. */
    internal fun fetch(server: InMemoryHomeserver): ByteArray {
        val bytes = server.media[url] ?: throw ClientException("M_NOT_FOUND: media $url not found")
        val expected = file?.optJSONObject("hashes")?.optString("sha256")
        if (expected != null && expected != sha256(bytes)) throw ClientException("media $url failed its hash check")
        return bytes
    }

    suspend fun destroy() {}

    override fun equals(other: Any?) = other is MediaSource && other.toJson() == toJson()
    override fun hashCode() = toJson().hashCode()
    override fun toString() = "MediaSource(${toJson()})"
}

/** A downloaded media file in the temporary directory, until it is persisted elsewhere. */
class MediaFileHandle internal constructor(private var file: File) {
    private var persisted = false

    suspend fun path(): String = file.path

    /** Moves the file to [path]; false when it cannot be moved there. */
    suspend fun persist(path: String): Boolean {
        val target = File(path)
        if (target.exists() || !file.renameTo(target)) return false
        file = target
        persisted = true
        return true
    }

    suspend fun destroy() {
        if (!persisted) file.delete()
    }
}

sealed class UploadSource {
    data class File(val filename: String) : UploadSource()

    internal fun bytes(): ByteArray = when (this) {
        is File -> java.io.File(filename).readBytes()
    }

    internal fun filename(): String = when (this) {
        is File -> java.io.File(filename).name
    }

    internal fun localPath(): String = when (this) {
        is File -> filename
    }
}

data class UploadParameters(
    val source: UploadSource,
    val caption: String?,
    val formattedCaption: FormattedBody?,
    val inReplyTo: String?,
)

/** Media of a queued attachment, uploaded right before its event is sent. */
internal class PendingUpload(val bytes: ByteArray, val thumbnail: ByteArray?) {
    /** Uploads the media (and thumbnail) and puts their sources into the event [content]. */
    fun finish(server: InMemoryHomeserver, content: JSONObject, encrypted: Boolean) {
        fun upload(b: ByteArray): MediaSource = server.uploadMedia(b).let { mxc ->
            if (encrypted) MediaSource.encrypted(mxc, b) else MediaSource.fromContent(JSONObject().put("url", mxc))
        }
        content.remove("url")
        upload(bytes).putInto(content)
        thumbnail?.let { upload(it).putInto(content.getJSONObject("info"), "thumbnail_url", "thumbnail_file") }
    }
}

// ---------------- the client's media requests ----------------

/** Downloads the media into [tempDir] (or the cache path) as a file named after [filename]. */
internal fun downloadMediaFile(client: Client, mediaSource: MediaSource, filename: String?, tempDir: String?): MediaFileHandle {
    val bytes = client.request { _, _ -> mediaSource.fetch(client.server) }
    val dir = tempDir?.let(::File) ?: client.cachePath ?: throw ClientException("no directory for media files")
    dir.mkdirs()
    val f = File(dir, "media-${InMemoryHomeserver.randomString(8)}-${filename ?: "file"}")
    f.writeBytes(bytes)
    return MediaFileHandle(f)
}

/** A server-side thumbnail: the stored image scaled to fit [width] x [height], as JPEG. */
internal fun mediaThumbnail(client: Client, mediaSource: MediaSource, width: ULong, height: ULong): ByteArray {
    val bytes = client.request { _, _ -> mediaSource.fetch(client.server) }
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw ClientException("M_UNKNOWN: cannot thumbnail this media")
    val scale = minOf(width.toDouble() / bmp.width, height.toDouble() / bmp.height, 1.0)
    val scaled = Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * scale).toInt()), maxOf(1, (bmp.height * scale).toInt()), true)
    return ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
}
