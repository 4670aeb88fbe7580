/*
 * Checks that captureWindow renders the activity's window to a PNG in the cache dir and resolves
 * with its file URI, or with null when there is no usable window. The first test lays out a known
 * red and blue view and samples pixels at offsets from the content view's position in the window,
 * so the checks do not depend on the size of system bars. It also checks that stale shots are
 * swept from the cache before a capture.
 */
package online.meldafen.call

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureModuleTest {
    /**
     * The module is looked up by name in the app's current React context.
     */
    private fun module(controller: ActivityController<MainActivity>) =
        (controller.get().application as MainApplication).reactNativeHost.currentReactContext!!
            .getNativeModule("ScreenCaptureNative") as ScreenCaptureModule

    /**
     * Resolves with the shot's URI string, or with null.
     */
    private fun capture(module: ScreenCaptureModule) = JsPromise().also { module.captureWindow(it) }.await().value as String?

    @Test
    fun capturesWindowAsPng() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // What the app shows: a red screen with a blue 40×40 square at its top left.
        controller.get().setContentView(FrameLayout(controller.get()).apply {
            setBackgroundColor(Color.RED)
            addView(View(context).apply { setBackgroundColor(Color.BLUE) }, FrameLayout.LayoutParams(40, 40))
        })
        // Made visible so that the window is laid out and has a size.
        controller.visible()
        val cache = controller.get().cacheDir
        // Dated 11 minutes back, past the 10 minute limit.
        val old = File(cache, "screen-old.png").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 11 * 60_000L) }
        val recent = File(cache, "screen-recent.png").apply { writeText("y") }

        val uri = Uri.parse(capture(module(controller)))
        assertEquals("file", uri.scheme)
        val shot = File(uri.path!!)
        assertEquals(cache, shot.parentFile)
        assertTrue(shot.name.matches(Regex("screen-.+\\.png")))
        val png = BitmapFactory.decodeFile(shot.path)
        val decor = controller.get().window.decorView
        // The PNG covers the whole decor view, not just the content view.
        assertEquals(listOf(decor.width, decor.height), listOf(png.width, png.height))
        // The content view's offset in the window, added to the sample points below.
        val content = IntArray(2).also { controller.get().findViewById<View>(android.R.id.content).getLocationInWindow(it) }
        // (20,20) lies inside the 40×40 blue square and (60,60) outside it, on red.
        assertEquals(listOf(Color.BLUE, Color.RED),
            listOf(png.getPixel(content[0] + 20, content[1] + 20), png.getPixel(content[0] + 60, content[1] + 60)))
        // Shots older than 10 minutes are swept before a capture; newer ones stay.
        assertEquals(listOf(false, true), listOf(old.exists(), recent.exists()))
    }

    @Test
    fun nullWithoutActivityOrFrame() {
        // Created but not laid out yet: the window has no size.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val module = module(controller)
        assertNull(capture(module))
        // After the full life cycle up to destroy, the capture resolves null again.
        controller.start().resume().visible().pause().stop().destroy()
        assertNull(capture(module))
    }
}
