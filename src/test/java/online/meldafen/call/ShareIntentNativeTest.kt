/*
 * Robolectric tests for the ShareIntentNative module, driven through MainActivity the way a
 * sharing app would reach it. A fake sender provider serves files under a foreign authority.
 * launch registers that provider, starts the activity with a share intent, hooks a listener for JS
 * events and returns the module. The tests then call consume, pending and clear methods through
 * JsPromise and check three things: the items returned, the copies in the cache inbox directory,
 * and the events emitted. Each test gets its own controller and event list.
 */
package online.meldafen.call

import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareIntentNativeTest {
    /** The sharing app's provider: each file's content is made from its name. */
    class SenderProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * The MIME type depends on the extension: ".jpg" gives image/jpeg and any other name gives
         * application/pdf, which the tests expect back as each item's mime.
         */
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".jpg")) "image/jpeg" else "application/pdf"
        /**
         * Every query gets one row whose display name is the URI's last segment, so an item's name
         * is the file name in the URI.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Each open rewrites a file in the provider's filesDir with "data of <name>", so
            // photo.jpg yields 17 characters of content.
            val f = File(context!!.filesDir, "sent-${uri.lastPathSegment}").apply { writeText("data of ${uri.lastPathSegment}") }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * URIs under the authority the sender provider is registered with in launch.
     */
    private fun uri(name: String) = Uri.parse("content://com.example.gallery.files/$name")

    private fun sendMultiple(vararg names: String) = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        type = "*/*"
        // A name containing "://" is parsed as a full URI, so a URI of another authority can be
        // mixed into the list.
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(names.map { if (it.contains("://")) Uri.parse(it) else uri(it) }))
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * JS event names in arrival order, filled by the listener that launch installs.
     */
    private val events = mutableListOf<String>()

    /** The sharing app's provider is registered, then MainActivity is launched with [intent]. */
    private fun launch(intent: Intent): ShareIntentNative {
        // The provider is registered before the activity is built, so the launch intent's URIs
        // resolve to it when the module reads them.
        Robolectric.buildContentProvider(SenderProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.example.gallery.files"; packageName = "com.example.gallery" })
        // setup() runs the activity through create and resume, so the React context exists by the
        // next line.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val react = (controller.get().application as MainApplication).reactNativeHost.currentReactContext!!
        react.addJSEventListener { name, _ -> events += name }
        return react.getNativeModule("ShareIntentNative") as ShareIntentNative
    }

    @Suppress("UNCHECKED_CAST")
    private fun items(p: JsPromise) = (p.await().value as ReadableArray).toArrayList().map { it as Map<String, Any?> }
    private fun consume(share: ShareIntentNative, owner: String?) = items(JsPromise().also { share.consumeSharedIntent(owner, it) })
    private fun pending(share: ShareIntentNative, owner: String?) = items(JsPromise().also { share.getPendingItems(owner, it) })
    /**
     * cacheDir/share-inbox, where the copies of shared files are expected.
     */
    private val inbox get() = File(RuntimeEnvironment.getApplication().cacheDir, "share-inbox")

    @Test
    fun sharedAtLaunchAndAsNewIntent() {
        // At launch: two files, one URI of this app's own provider (refused) and a link.
        val share = launch(sendMultiple("photo.jpg", "notes.pdf", "content://online.meldafen.call.previewprovider/preview/x.pdf")
            .putExtra(Intent.EXTRA_TEXT, " https://example.org/a "))
        val first = consume(share, "@a:hs")
        // The link loses its surrounding spaces and becomes a url item with mime text/plain. The
        // app's own provider URI yields no item at all.
        assertEquals(listOf("image/photo.jpg/image/jpeg", "file/notes.pdf/application/pdf", "url/https://example.org/a/text/plain"),
            first.map { "${it["kind"]}/${it["name"]}/${it["mime"]}" })
        val photo = File(first[0]["path"] as String)
        assertEquals(inbox, photo.parentFile)
        assertEquals("data of photo.jpg", photo.readText())
        // "data of photo.jpg" is 17 characters; the size arrives as a JS number, hence 17.0.
        assertEquals(17.0, first[0]["size"])
        assertEquals("https://example.org/a", first[2]["text"])
        assertEquals(2, inbox.list()!!.size) // nothing was copied from the refused URI
        // The launch intent raises no shareIntentReceived event; only later intents do.
        assertTrue(events.isEmpty())
        assertTrue(consume(share, "@a:hs").isEmpty()) // the launch intent is consumed once

        // As a new intent: VIEW of a granted content URI (also in its ClipData), and plain text.
        controller.newIntent(Intent(Intent.ACTION_VIEW, uri("scan.pdf")).apply {
            clipData = ClipData.newRawUri("", uri("scan.pdf"))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see https://x.y"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, uri("nogrant.pdf"))) // VIEW without a grant: not a share
        // One event for the granted scan.pdf VIEW and one for the text SEND; the ungranted VIEW
        // adds none.
        assertEquals(listOf("shareIntentReceived", "shareIntentReceived"), events)
        // scan.pdf appears once, although it is both the data URI and the ClipData item. Text with
        // a link inside is kind text, not url, and its name is the text itself.
        assertEquals(listOf("file/scan.pdf", "text/see https://x.y"), consume(share, "@a:hs").map { "${it["kind"]}/${it["name"]}" })
    }

    @Test
    fun pendingItemsByOwnerAndClearing() {
        val share = launch(sendMultiple("a.jpg", "b.pdf"))
        // Consumed with a null owner.
        val consumed = consume(share, null)
        val ids = consumed.map { it["id"] as String }
        assertEquals(ids, pending(share, "@c:hs").map { it["id"] }) // unowned items are bound to @c
        assertTrue(pending(share, "@d:hs").isEmpty())
        // A null owner gets nothing from pending, even for items that were consumed with null.
        assertTrue(pending(share, null).isEmpty())

        val path = File(consumed[0]["path"] as String)
        assertTrue(path.exists())
        // clearItem resolves {ok: true} and deletes that item's copy.
        assertEquals(mapOf("ok" to true), (JsPromise().also { share.clearItem(ids[0], it) }.await().value as ReadableMap).toHashMap())
        assertFalse(path.exists())
        // Only the cleared item left the pending list; the other keeps its id.
        assertEquals(listOf(ids[1]), pending(share, "@c:hs").map { it["id"] })

        // Queued but not consumed before clearAll runs.
        controller.newIntent(sendMultiple("c.pdf"))
        JsPromise().also { share.clearAll(it) }.await()
        assertTrue(pending(share, "@c:hs").isEmpty())
        assertTrue(consume(share, "@c:hs").isEmpty()) // the queued intent went too
        // clearAll also leaves the inbox directory empty.
        assertEquals(0, inbox.list()!!.size)
    }

    @Test
    fun limitsEvictionAndPrune() {
        inbox.mkdirs()
        // Last modified 25 hours ago, which is past the 24 hour prune age.
        val stale = File(inbox, "old-x.pdf").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * 3600_000L) }
        val fresh = File(inbox, "new-y.pdf").apply { writeText("y") }
        // 21 files in one intent, one more than a single consume returns.
        val share = launch(sendMultiple(*Array(21) { "f$it.pdf" }))
        // At most 20 items per consume; the 24 h old stray file is pruned, the fresh one kept.
        assertEquals((0 until 20).map { "f$it.pdf" }, consume(share, "@a:hs").map { it["name"] })
        assertEquals(listOf(false, true), listOf(stale.exists(), fresh.exists()))
        // The store keeps at most 50 items, evicting the oldest with their files.
        for (batch in 1..2) {
            controller.newIntent(sendMultiple(*Array(20) { "g$batch-$it.pdf" }))
            assertEquals(20, consume(share, "@a:hs").size)
        }
        val left = pending(share, "@a:hs").map { it["name"] }
        assertEquals(50, left.size)
        // The consumes gave 20 + 20 + 20 = 60 items. Keeping 50 evicts the 10 oldest, f0 to f9, so
        // f10 comes first, and f20 is not among them.
        assertEquals("f10.pdf", left[0])
        // The 50 kept items' copies plus new-y.pdf make 51 files, so evicted items lost their
        // copies and f20 left none.
        assertEquals(51, inbox.list()!!.size)
    }
}
