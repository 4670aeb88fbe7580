package online.meldafen.call

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64

/** downloadMedia and downloadMediaThumbnail after login, from media the stand-in homeserver holds. */
@RunWith(RobolectricTestRunner::class)
class MatrixRustMediaTest : MatrixJsTest() {
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    private lateinit var mxc: String

    @Before
    fun uploadAndLogin() {
        mxc = server.uploadMedia(png)
        login()
    }

    private fun media(spec: String, mime: String) = call { mrn.downloadMedia(spec, mime, it) }
    private fun thumb(spec: String, w: Double, h: Double) = call { mrn.downloadMediaThumbnail(spec, w, h, it) }
    private fun file(r: JsPromise) = File(r.map()["path"] as String)

    @Test
    fun downloadMediaCachesTheStoredBytes() {
        val out = media(mxc, "image/png").map()
        val f = File(out["path"] as String)
        assertEquals(File(main.cacheDir, "workmsg-media-v3"), f.parentFile)
        assertTrue(f.name.endsWith(".png"))
        assertArrayEquals(png, f.readBytes())
        assertEquals(png.size.toDouble(), out["size"])
        // The SDK's temp file was persisted (moved), not left beside it.
        assertEquals(listOf(f), f.parentFile!!.listFiles()!!.toList())
    }

    @Test
    fun downloadMediaThumbnailScalesTheStoredImage() {
        val f = file(thumb(mxc, 100.0, 100.0))
        assertEquals(File(main.cacheDir, "workmsg-media-v3-thumb"), f.parentFile)
        assertTrue(f.name.endsWith("-100x100.jpg"))
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, o)
        assertEquals(listOf(100, 50, "image/jpeg"), listOf(o.outWidth, o.outHeight, o.outMimeType))
    }

    @Test
    fun downloadMediaCacheKeysAndErrors() {
        // A cache hit is served from the file as it is; the MIME type picks the extension.
        val first = file(media(mxc, "image/png"))
        first.writeText("cached")
        assertEquals(6.0, media(mxc, "image/png").map()["size"])
        assertTrue(file(media(mxc, "image/jpeg")).name.endsWith(".jpg"))
        assertTrue(file(media(mxc, "")).name.endsWith(".bin"))
        // An empty cached file is fetched again.
        first.writeText("")
        assertArrayEquals(png, file(media(mxc, "image/png")).readBytes())
        // Long specs share a file when their last 200 characters agree; JSON sources (encrypted too) work.
        val hash = Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(png))
        val tail = "\"pad\":\"${"x".repeat(200)}\",\"url\":\"$mxc\",\"key\":{\"k\":\"abc\"},\"iv\":\"AA\",\"hashes\":{\"sha256\":\"$hash\"}}"
        val a = file(media("{\"a\":1,$tail", "image/png"))
        assertArrayEquals(png, a.readBytes())
        a.writeText("first")
        assertEquals("first", file(media("{\"b\":2,$tail", "image/png")).readText())
        assertEquals("MATRIX_RUST_DOWNLOAD_FAILED", media("{" + tail.replace(hash, "bad"), "").code)
        assertEquals("MATRIX_RUST_DOWNLOAD_FAILED", media("mxc://${server.serverName}/missing", "image/png").code)
        assertEquals("MATRIX_RUST_DOWNLOAD_FAILED", media("https://example.org/x.png", "image/png").code)
        call { mrn.tearDownClient(it) }
        assertEquals("MATRIX_RUST_NOT_LOGGED_IN", media(mxc, "image/png").code)
    }

    @Test
    fun thumbnailSizesCacheAndRefusals() {
        // Sizes are truncated, and anything under 1 becomes 1.
        assertTrue(file(thumb(mxc, 320.9, 0.4)).name.endsWith("-320x1.jpg"))
        val tiny = file(thumb("{\"url\":\"$mxc\"}", -5.0, Double.NaN))
        assertTrue(tiny.name.endsWith("-1x1.jpg"))
        assertEquals(1, BitmapFactory.decodeFile(tiny.path).width)
        // Each size has its own cached file; a hit is served as it is, an empty one is fetched again.
        val big = file(thumb(mxc, 200.0, 200.0))
        big.writeText("cached")
        assertEquals(6.0, thumb(mxc, 200.0, 200.0).map()["size"])
        big.writeText("")
        assertEquals(200, BitmapFactory.decodeFile(file(thumb(mxc, 200.0, 200.0)).path).width)
        // An encrypted JSON source has no server thumbnail; media that is no image cannot be thumbnailed.
        for (k in listOf("key", "iv", "hashes", "file")) {
            assertEquals("MATRIX_RUST_THUMB_ENCRYPTED", thumb("{\"url\":\"$mxc\",\"$k\":{}}", 50.0, 50.0).code)
        }
        val text = server.uploadMedia("hello".toByteArray())
        val r = thumb(text, 50.0, 50.0)
        assertEquals("MATRIX_RUST_THUMB_FAILED", r.code)
        assertTrue(r.message!!, r.message!!.contains("ClientException"))
        assertEquals("MATRIX_RUST_THUMB_FAILED", thumb("mxc://${server.serverName}/missing", 50.0, 50.0).code)
    }
}
