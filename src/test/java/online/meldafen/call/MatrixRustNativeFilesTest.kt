/*
 * Exercises the MatrixRustNative module's file-handling methods inside a Robolectric-built
 * MainActivity: image compression, recoding of 16-bit PNGs for sending, purging of send copies and
 * the media cache, HTTP download into a bucketed cache, and document preview and share through a
 * system chooser. Each test calls a module method through call, which blocks on a JsPromise, then
 * checks the result map, the error code, the files under the activity's cache dir, or the intent
 * Robolectric recorded. Fixtures are built by hand: PNGs written chunk by chunk, solid JPEGs,
 * loopback HttpServers, and file times pushed into the past with age.
 */
package online.meldafen.call

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import com.facebook.react.bridge.JavaOnlyArray
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

@RunWith(RobolectricTestRunner::class)
class MatrixRustNativeFilesTest {
    /**
     * setup takes the activity through its lifecycle before the fields below are read; the !! on
     * react assumes the React host has a current context by then.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val react = (activity.application as MainApplication).reactNativeHost.currentReactContext!!
    private val mrn = react.getNativeModule("MatrixRustNative") as MatrixRustNative
    private val cache = activity.cacheDir
    /**
     * Every server started by serve, so stopServers can stop each one after the test, including
     * when an assertion failed mid-test.
     */
    private val servers = mutableListOf<HttpServer>()

    /**
     * JUnit builds a new instance for each test, so this reflective clear of the private static
     * field runs before every test body.
     */
    init {
        // FileProvider keeps the first cache dir it saw; each test here has a new one.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    /**
     * The promise is handed to the module method, then await blocks until it settles; the promise
     * itself is returned so tests can read map(), value, code or message.
     */
    private fun call(job: (JsPromise) -> Unit) = JsPromise().also(job).await()

    /** A PNG written byte by byte: RGBA at [depth] bits, every sample from [sample]. */
    private fun png(name: String, w: Int, h: Int, depth: Int, sample: (Int) -> Int): File {
        // Each row starts with filter byte 0, then w pixels of four samples; at depth 16 each
        // sample is written high byte first, so a 3x2 image gives two rows of 1 + 3*4*2 = 25
        // bytes.
        val raw = ByteArrayOutputStream()
        for (y in 0 until h) {
            raw.write(0)
            // sample receives only the channel index, so every pixel in the image is identical.
            repeat(w) { for (c in 0 until 4) sample(c).let { if (depth == 16) raw.write(it shr 8); raw.write(it and 0xff) } }
        }
        // DeflaterOutputStream writes zlib-wrapped deflate data; use closes it so the stream is
        // finished before toByteArray is read.
        val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }
        val file = File(cache, name)
        DataOutputStream(file.outputStream()).use { out ->
            fun chunk(type: String, data: ByteArray) {
                val td = type.toByteArray() + data
                out.writeInt(data.size); out.write(td); out.writeInt(CRC32().apply { update(td) }.value.toInt())
            }
            // The fixed PNG signature must precede the first chunk.
            out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            // IHDR holds width, height, bit depth and colour type 6 (RGBA); the last three bytes
            // stay 0 as allocate left them.
            chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(depth.toByte()).put(6).array())
            chunk("IDAT", idat.toByteArray())
            // IEND carries no data, so its length field is 0.
            chunk("IEND", ByteArray(0))
        }
        return file
    }

    /**
     * A solid blue JPEG at quality 90, written into the cache dir under the given name.
     */
    private fun jpeg(name: String, w: Int, h: Int) = File(cache, name).also { f ->
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * Moves the modification time ms into the past and returns the same File so calls can chain;
     * the result of setLastModified is not checked.
     */
    private fun File.age(ms: Long) = apply { setLastModified(System.currentTimeMillis() - ms) }

    /**
     * Port 0 lets the system pick a free port; each handler runs inside try/finally so the
     * exchange is closed even when the handler throws.
     */
    private fun serve(vararg routes: Pair<String, (HttpExchange) -> Unit>): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        routes.forEach { (path, handler) -> server.createContext(path) { ex -> try { handler(ex) } finally { ex.close() } } }
        server.start(); servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun HttpExchange.send(code: Int, body: ByteArray) {
        // For HttpServer, -1 means no body while 0 would mean chunked, so an empty body is sent as
        // -1.
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong()); responseBody.write(body)
    }

    /**
     * A 302 with no body; the target is sent as given, relative or absolute.
     */
    private fun HttpExchange.redirect(to: String) { responseHeaders.add("Location", to); sendResponseHeaders(302, -1) }

    /**
     * auth defaults to an empty string; tests pass a bearer value only where the header matters.
     */
    private fun download(url: String, name: String?, auth: String = "") =
        call { mrn.downloadFileToCache(url, name, auth, it) }

    /** The chooser the module started: its target intent and the components it leaves out. */
    private fun chooserTarget(): Pair<Intent, List<ComponentName>> {
        // nextStartedActivity removes the oldest recorded start, so each call consumes one
        // chooser.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.map { it as ComponentName }
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! to excluded
    }

    /** What a viewer reads through the FileProvider. */
    private fun read(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun compressImageShrinksALargeJpeg() {
        // The expected 750x500 is 3000x2000 divided by 4, the first power-of-two step whose long
        // side fits 1024, not an exact scale to 1024.
        val src = jpeg("big.jpg", 3000, 2000)
        val out = call { mrn.compressImage(src.path, 1024.0, 0.8, it) }.map()
        assertEquals(listOf(750.0, 500.0), listOf(out["width"], out["height"]))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(out["path"] as String, bounds)
        assertEquals(listOf(750, 500, "image/jpeg"), listOf(bounds.outWidth, bounds.outHeight, bounds.outMimeType))
        // A prefix check on the path, so the output may sit in that dir or in one whose name
        // begins with it.
        assertTrue((out["path"] as String).startsWith(File(cache, "workmsg-compress").path))
    }

    @Test
    fun compressImageFollowsExifAndRejectsWhatItCannotLoad() {
        val src = jpeg("turned.jpg", 400, 200)
        // Orientation value 6 is the 90-degree turn, so the expected width and height come out
        // swapped.
        ExifInterface(src.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val out = call { mrn.compressImage("file://${src.path}", 10.0, 2.0, it) }.map()
        // maxDimension is raised to 64: 400x200 decodes at 1/8 and the EXIF turn swaps the sides.
        assertEquals(listOf(25.0, 50.0), listOf(out["width"], out["height"]))
        // A missing file and a file that is not an image both give the same load error.
        assertEquals("MATRIX_RUST_COMPRESS_LOAD_FAILED", call { mrn.compressImage("/nope.jpg", 512.0, 0.5, it) }.code)
        val text = File(cache, "x.jpg").apply { writeText("not an image") }
        assertEquals("MATRIX_RUST_COMPRESS_LOAD_FAILED", call { mrn.compressImage(text.path, 512.0, 0.5, it) }.code)
    }

    @Test
    fun normalizeImageForSendRecodesSixteenBitPngAndLeavesEightBit() {
        // Channels R, G, B, A get 0xffff, 0x8080, 0, 0xffff; their high bytes 255, 128, 0, 255 are
        // the colour checked at pixel (2, 1).
        val deep = png("deep.png", 3, 2, 16) { c -> intArrayOf(0xffff, 0x8080, 0, 0xffff)[c] }
        val out = call { mrn.normalizeImageForSend(deep.path, it) }.map()
        val copy = File(out["path"] as String)
        assertEquals(listOf(3.0, 2.0), listOf(out["width"], out["height"]))
        // 33 bytes cover the signature (8), IHDR length and type (8), its data (13) and CRC (4).
        val ihdr = pngIhdr(readFileHead(copy, 33))!!
        assertEquals(listOf(8, 6), listOf(ihdr.bitDepth, ihdr.colorType))
        assertEquals(Color.rgb(255, 128, 0), BitmapFactory.decodeFile(copy.path).getPixel(2, 1))
        // The copy sits two levels below the normalized root: DIR, then a per-copy subdirectory,
        // then the file.
        assertEquals(File(cache, NormalizedSendCopies.DIR).canonicalFile, copy.canonicalFile.parentFile!!.parentFile)

        val flat = png("flat.png", 3, 2, 8) { 200 }
        val none = call { mrn.normalizeImageForSend(flat.path, it) }
        // settled tells a promise resolved with null apart from one that never settled; an 8-bit
        // PNG needs no recoding.
        assertTrue(none.settled && none.value == null && none.code == null)
        // Not a local path, or not a PNG at all: nothing to recode either.
        assertNull(call { mrn.normalizeImageForSend("content://media/1", it) }.value)
        assertNull(call { mrn.normalizeImageForSend(jpeg("a.jpg", 8, 8).path, it) }.value)
    }

    /**
     * Each call rewrites d.png and returns a new normalized copy in its own subdirectory.
     */
    private fun normalizedCopy(): File = File(call { mrn.normalizeImageForSend(png("d.png", 2, 2, 16) { 0x4000 }.path, it) }.map()["path"] as String)

    @Test
    fun purgeStaleSendCopiesRemovesOnlyOldOnes() {
        // Both the file and its directory are aged one hour, past the cutoff of one minute ago;
        // fresh stays newer than the cutoff.
        val old = normalizedCopy().also { it.age(3_600_000); it.parentFile!!.age(3_600_000) }
        val fresh = normalizedCopy()
        val out = call { mrn.purgeStaleSendCopies((System.currentTimeMillis() - 60_000).toDouble(), it) }.map()
        // removed counts the stale copy's directory once; ok is false with a partial reason even
        // though failed is 0.
        assertEquals(mapOf("ok" to false, "removed" to 1.0, "failed" to 0.0, "partial" to "other-send-copies-not-purged"), out)
        assertFalse(old.parentFile!!.exists())
        assertTrue(fresh.exists())
    }

    @Test
    fun purgeKeepsClaimedCopiesAndIgnoresBadCutoffs() {
        val claimed = normalizedCopy().also { it.age(3_600_000); it.parentFile!!.age(3_600_000) }
        val loose = normalizedCopy().also { it.age(3_600_000); it.parentFile!!.age(3_600_000) }
        // A stale UUID-named upload dir outside the normalized root is swept as well; others are not.
        val upload = File(cache, "workmsg-upload/0b5e3f4a-1c2d-4e5f-8a9b-0c1d2e3f4a5b").apply { mkdirs(); age(3_600_000) }
        val other = File(cache, "workmsg-upload/keep-me").apply { mkdirs(); age(3_600_000) }
        // A claimed copy survives the purge though it is stale; release on the later line undoes
        // the claim.
        NormalizedSendCopies.claim(claimed)
        val cutoff = System.currentTimeMillis().toDouble()
        // 2 counts loose and the UUID-named upload dir; keep-me is left although it is just as
        // old.
        assertEquals(2.0, call { mrn.purgeStaleSendCopies(cutoff, it) }.map()["removed"])
        assertTrue(claimed.exists() && other.exists())
        assertFalse(loose.exists() || upload.exists())
        NormalizedSendCopies.release(claimed)
        // NaN, infinity and 0 each remove nothing, even after the claim is released, so claimed
        // still exists afterwards.
        for (bad in listOf(Double.NaN, Double.POSITIVE_INFINITY, 0.0)) {
            assertEquals(mapOf("ok" to false, "removed" to 0.0, "failed" to 0.0), call { mrn.purgeStaleSendCopies(bad, it) }.map())
        }
        assertTrue(claimed.exists())
    }

    @Test
    fun clearMediaCacheDropsNormalizedCopies() {
        // Aged only one second: clearMediaCache removes the copies whatever their age.
        val copies = List(2) { normalizedCopy().also { it.age(1_000); it.parentFile!!.age(1_000) } }
        val out = call { mrn.clearMediaCache(it) }.map()
        assertEquals(mapOf("ok" to false, "removed" to 2.0, "failed" to 0.0, "partial" to "media-cache-not-cleared"), out)
        assertTrue(copies.none { it.exists() })
    }

    @Test
    fun downloadFileToCacheFollowsRedirectWithAuth() {
        val body = "attachment body".toByteArray()
        // /start redirects to a relative path with a query; /real answers 200 only when the bearer
        // header arrives and 401 otherwise.
        val base = serve(
            "/start" to { ex -> ex.redirect("/real?x=1") },
            "/real" to { ex -> if (ex.requestHeaders.getFirst("Authorization") == "Bearer t") ex.send(200, body) else ex.send(401, ByteArray(0)) },
        )
        // The bucket is the first 16 hex chars of the SHA-1 of the requested URL, not of the
        // redirect target; the colon in the name becomes an underscore and the Cyrillic letters
        // are kept.
        val out = download("$base/start", "Отчёт: март.pdf", "Bearer t").map()
        val file = File(out["path"] as String)
        assertEquals(File(cache, "calendar-attachments/" + sha1Hex("$base/start").take(16) + "/Отчёт_ март.pdf"), file)
        assertArrayEquals(body, file.readBytes())
        assertEquals(body.size.toDouble(), out["size"])
        assertEquals("MATRIX_RUST_DL_BAD_URL", download("file:///etc/hosts", null).code)
        // Without auth, /real answers 401, reported as an HTTP error rather than a bad URL.
        assertEquals("MATRIX_RUST_DL_HTTP", download("$base/real", null).code)
    }

    @Test
    fun downloadRulesForRedirectsLimitsAndReuse() {
        val seen = mutableListOf<String?>()
        // Records the Authorization header of each request that reaches this second origin.
        val other = serve("/" to { ex -> seen += ex.requestHeaders.getFirst("Authorization"); ex.send(200, "x".toByteArray()) })
        // Incremented on each /doc request, so two downloads of the same URL get different bodies.
        var version = 1
        val base = serve(
            "/away" to { ex -> ex.redirect("$other/f.bin") },
            "/ftp" to { ex -> ex.redirect("ftp://127.0.0.1/f") },
            "/loop" to { ex -> ex.redirect("/loop") },
            "/huge" to { ex -> ex.sendResponseHeaders(200, 400_000_000) },
            "/empty" to { ex -> ex.send(200, ByteArray(0)) },
            "/doc" to { ex -> ex.send(200, "v${version++}".toByteArray()) },
        )
        // The token stays with the origin it was given for.
        assertEquals(1.0, download("$base/away", null, "Bearer t").map()["size"])
        // One request reached the other origin, and it carried no Authorization header.
        assertEquals(listOf<String?>(null), seen)
        // /huge declares 400,000,000 bytes and sends none; it is expected to fail like the ftp
        // redirect and the redirect loop.
        for (path in listOf("/ftp", "/loop", "/huge")) assertEquals(path, "MATRIX_RUST_DL_FAILED", download("$base$path", "a").code)
        assertEquals("MATRIX_RUST_DL_EMPTY", download("$base/empty", "a").code)
        // The same URL lands in the same bucket, and the new bytes replace the old.
        val first = File(download("$base/doc", null).map()["path"] as String)
        val second = File(download("$base/doc", null).map()["path"] as String)
        assertEquals(listOf(first, "v2"), listOf(second, second.readText()))
        // With a null name the file is called after the last path segment, and only one file
        // remains in the bucket.
        assertEquals(listOf("doc"), first.parentFile!!.list()!!.toList())
    }

    @Test
    fun downloadKeepsTheNewestTwentyBuckets() {
        val root = File(cache, "calendar-attachments")
        // b1 to b21 are aged 1 to 21 minutes, so b21 is the oldest.
        val old = (1..21).map { i -> File(root, "b$i").apply { mkdirs(); age(i * 60_000L) } }
        val base = serve("/f" to { ex -> ex.send(200, "x".toByteArray()) })
        val bucket = File(download("$base/f", "f").map()["path"] as String).parentFile!!
        // 22 buckets: the new one and b1..b19 stay; b20 and b21, the oldest, go.
        assertTrue(bucket.exists() && old.take(19).all { it.exists() })
        assertFalse(old[19].exists() || old[20].exists())
    }

    @Test
    fun previewDocumentOpensTheViewerChoice() {
        val src = File(cache, "src.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The display name, not the source file's name, gives both the provider path and the MIME
        // type from its .pdf extension.
        assertEquals(mapOf("ok" to true), call { mrn.previewDocument(src.path, "Счёт 1.pdf", it) }.map())
        val (view, excluded) = chooserTarget()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("online.meldafen.call.previewprovider", view.data!!.authority)
        assertTrue(view.data!!.path!!.endsWith("/Счёт 1.pdf"))
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(byteArrayOf(1, 2, 3), read(view.data!!))
        // The chooser leaves out the app's own MainActivity.
        assertEquals(listOf(ComponentName(activity, MainActivity::class.java)), excluded)
    }

    @Test
    fun previewDocumentsPicksTheFileAtOrAfterStartIndex() {
        val a = File(cache, "a.txt").apply { writeText("a") }
        val b = File(cache, "b.txt").apply { writeText("b") }
        val empty = File(cache, "e.txt").apply { writeText("") }
        val paths = JavaOnlyArray.of("/missing", null, a.path, empty.path, "file://${b.path}")
        // From 2 the first usable file is a; from 3 the empty file is passed over for b; from 0
        // the missing and null entries are passed over; 9, past the end, still yields b.
        for ((start, expected) in listOf(2.0 to "a", 3.0 to "b", 0.0 to "a", 9.0 to "b")) {
            assertEquals(true, call { mrn.previewDocuments(paths, start, it) }.map()["ok"])
            assertEquals(expected, String(read(chooserTarget().first.data!!)))
        }
        // A batch whose only entry is empty reports not found, while previewDocument on the same
        // empty file reports empty.
        assertEquals("MATRIX_RUST_PREVIEW_NOT_FOUND", call { mrn.previewDocuments(JavaOnlyArray.of(empty.path), 0.0, it) }.code)
        assertEquals("MATRIX_RUST_PREVIEW_NOT_FOUND", call { mrn.previewDocument("/missing", "x", it) }.code)
        assertEquals("MATRIX_RUST_PREVIEW_EMPTY", call { mrn.previewDocument(empty.path, "x", it) }.code)
    }

    @Test
    fun shareDocumentStartsTheSendChooser() {
        // The source has no extension; the MIME type comes from the display name note.txt.
        val src = File(cache, "note").apply { writeText("hello") }
        assertEquals(mapOf("ok" to true), call { mrn.shareDocument(src.path, "note.txt", it) }.map())
        val (send, excluded) = chooserTarget()
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), listOf(send.action, send.type))
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream URI is also the first clip item, and reading it through the provider gives
        // the file's text.
        assertEquals(listOf(uri, "hello"), listOf(send.clipData!!.getItemAt(0).uri, String(read(uri))))
        assertEquals(listOf(ComponentName(activity, MainActivity::class.java)), excluded)
    }

    @Test
    fun previewAndShareNeedTheAppOnScreen() {
        val src = File(cache, "s.txt").apply { writeText("s") }
        // Pausing takes the activity off screen, so both calls refuse and no chooser is recorded.
        controller.pause()
        assertEquals("MATRIX_RUST_SHARE_NO_ACTIVITY", call { mrn.shareDocument(src.path, "s.txt", it) }.code)
        assertEquals("MATRIX_RUST_PREVIEW_NO_ACTIVITY", call { mrn.previewDocument(src.path, "s.txt", it) }.code)
        assertNull(shadowOf(activity).nextStartedActivity)
        // The staged copies are dropped again.
        assertEquals(0, File(cache, "workmsg-preview").list()!!.size)
    }

    @Test
    fun cleanupPreviewCopiesKeepsFreshAndLeasedBuckets() {
        val root = File(cache, "workmsg-preview")
        // stale is 20 minutes old and fresh 1 minute; both buckets are made by hand.
        val stale = File(root, "stale").apply { mkdirs(); age(20 * 60_000L) }
        val fresh = File(root, "fresh").apply { mkdirs(); age(60_000L) }
        val src = File(cache, "p.txt").apply { writeText("p") }
        call { mrn.previewDocument(src.path, "p.txt", it) }
        // The single bucket the preview created, aged to 20 minutes like stale.
        val leased = root.listFiles()!!.single { it != stale && it != fresh }.age(20 * 60_000L)
        // A refused share gives the lease back to the preview that is still open in the viewer.
        controller.pause()
        assertEquals("MATRIX_RUST_SHARE_NO_ACTIVITY", call { mrn.shareDocument(src.path, "p.txt", it) }.code)
        assertEquals(mapOf("ok" to true), call { mrn.cleanupPreviewCopies(it) }.map())
        // stale is removed, while fresh stays for its age and leased stays for the preview still
        // holding it.
        assertEquals(setOf(fresh, leased), root.listFiles()!!.toSet())
    }
}
