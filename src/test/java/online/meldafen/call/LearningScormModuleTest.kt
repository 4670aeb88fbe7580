/*
 * Robolectric tests for LearningScormNative's extractZip and findEntryPoint, reached through the
 * app's React context. Each test builds its zips and folders under filesDir/scorm. The extract and
 * find helpers wrap each call in a JsPromise and wait for it to settle. Results are checked three
 * ways: tree lists every file with its content for a whole-folder comparison, entry reduces a
 * found entry point to "source:entry", and error codes are read from the promise.
 */
package online.meldafen.call

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LearningScormModuleTest {
    /**
     * JUnit creates a new instance for each test, so these initializers start a new activity for
     * every test method.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val scorm = (activity.application as MainApplication).reactNativeHost.currentReactContext!!
        .getNativeModule("LearningScormNative") as LearningScormModule
    private val root = File(activity.filesDir, "scorm").apply { mkdirs() }

    /** A zip of [entries] (name to content; a name ending in '/' is a folder). */
    private fun zip(name: String, vararg entries: Pair<String, String>) = File(root, name).also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            for ((n, text) in entries) { z.putNextEntry(ZipEntry(n)); z.write(text.toByteArray()); z.closeEntry() }
        }
    }

    private fun extract(zip: File, dest: File) = JsPromise().also { scorm.extractZip(zip.path, dest.path, it) }.await()
    private fun find(dir: File) = JsPromise().also { scorm.findEntryPoint(dir.path, it) }.await()
    /**
     * Works only on a resolved map; a rejection fails here with a cast error.
     */
    private fun entry(dir: File) = (find(dir).value as ReadableMap).let { "${it.getString("source")}:${it.getString("entry")}" }
    /**
     * Only files are listed, so empty folders are left out; paths are relative and sorted so the
     * comparison ignores walk order.
     */
    private fun tree(dir: File) = dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path + "=" + it.readText() }.sorted().toList()

    @Test
    fun extractsAtomicallyAndRefusesUnsafeOrBrokenZips() {
        val dest = File(root, "course")
        // The href carries a query and a fragment, and the entry found is "content/start.html",
        // without either.
        val manifest = "<manifest><resources><resource identifier=\"r1\" type=\"webcontent\" href=\"content/start.html?lang=en#top\"/></resources></manifest>"
        val p = extract(zip("a.zip", "imsmanifest.xml" to manifest, "content/" to "", "content/start.html" to "start",
            "content/media/img/a.png" to "png", "shared/js/api.js" to "api"), dest)
        assertNull(p.code)
        assertEquals(listOf("content/media/img/a.png=png", "content/start.html=start", "imsmanifest.xml=$manifest", "shared/js/api.js=api"), tree(dest))
        assertEquals("manifest:content/start.html", entry(dest))

        // A second package replaces the first one whole; no work folders are left beside it.
        assertNull(extract(zip("b.zip", "index.html" to "v2"), dest).code)
        // The second extract leaves only b.zip's file in the destination; nothing from a.zip
        // remains.
        assertEquals(listOf("index.html=v2"), tree(dest))

        // An entry escaping the folder (also written with backslashes) refuses the whole zip.
        for (evil in listOf("../evil.txt", "sub\\..\\..\\evil.txt")) {
            // A single escaping entry refuses the whole zip, even though ok.txt on its own is
            // harmless.
            assertEquals("LSC_UNSAFE_ENTRY", extract(zip("evil.zip", "ok.txt" to "ok", evil to "x"), dest).code)
        }
        // A truncated zip and a missing one are refused before anything is written.
        val good = zip("c.zip", "index.html" to "v3", "a/b.html" to "b").readBytes()
        // Dropping the last 30 bytes leaves an incomplete archive.
        val broken = File(root, "broken.zip").apply { writeBytes(good.copyOf(good.size - 30)) }
        assertEquals("LSC_BAD_ZIP", extract(broken, dest).code)
        assertEquals("LSC_BAD_ZIP", extract(File(root, "none.zip"), dest).code)

        // The refused extractions left the destination as b.zip made it, and nothing escaped into
        // root.
        assertEquals(listOf("index.html=v2"), tree(dest))
        assertFalse(File(root, "evil.txt").exists())
        // root holds only the zips and the destination folder, so no work folders are left.
        assertEquals(listOf("a.zip", "b.zip", "broken.zip", "c.zip", "course", "evil.zip"), root.list()!!.sorted())
    }

    @Test
    fun findsEntryPointInOrder() {
        val pkg = File(root, "pkg").apply { mkdirs() }
        File(pkg, "b/index.html").apply { parentFile!!.mkdirs(); writeText("b") }
        File(pkg, "a/story.html").apply { parentFile!!.mkdirs(); writeText("a") }
        // Subfolders by name: a/ has only a fallback page, b/ an index.
        assertEquals("subdir-fallback:a/story.html", entry(pkg))
        File(pkg, "a/story.html").delete()
        assertEquals("subdir-index:b/index.html", entry(pkg))
        File(pkg, "index.html").writeText("root")
        // An index.html at the root beats every subfolder page.
        assertEquals("root-index:index.html", entry(pkg))
        // A manifest page that is missing falls back; one outside the package is refused.
        File(pkg, "imsmanifest.xml").writeText("<resource href=\"missing.html\"/>")
        // A manifest page that does not exist is skipped in favour of the root index.
        assertEquals("root-index:index.html", entry(pkg))
        File(pkg, "imsmanifest.xml").writeText("<resource href=\"../outside.html\"/>")
        // A manifest page outside the package rejects the search rather than falling back.
        assertEquals("LSC_UNSAFE_ENTRY", find(pkg).code)
        File(pkg, "imsmanifest.xml").writeText("<resource type=\"webcontent\" href=\"b/index.html\"/>")
        // A manifest page that exists beats the root index; a bare resource element with no
        // enclosing manifest is enough.
        assertEquals("manifest:b/index.html", entry(pkg))

        // An empty folder has no entry point and is rejected.
        assertEquals("LSC_NO_ENTRY", find(File(root, "empty").apply { mkdirs() }).code)
    }
}
