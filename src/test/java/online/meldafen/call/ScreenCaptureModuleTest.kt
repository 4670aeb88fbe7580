package online.meldafen.call

import android.graphics.BitmapFactory
import android.net.Uri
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
    private fun module(controller: ActivityController<MainActivity>) =
        (controller.get().application as MainApplication).reactNativeHost.currentReactContext!!
            .getNativeModule("ScreenCaptureNative") as ScreenCaptureModule

    private fun capture(module: ScreenCaptureModule) = JsPromise().also { module.captureWindow(it) }.await().value as String?

    @Test
    fun capturesWindowAsPng() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val cache = controller.get().cacheDir
        val old = File(cache, "screen-old.png").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 11 * 60_000L) }
        val recent = File(cache, "screen-recent.png").apply { writeText("y") }

        val uri = Uri.parse(capture(module(controller)))
        assertEquals("file", uri.scheme)
        val shot = File(uri.path!!)
        assertEquals(cache, shot.parentFile)
        assertTrue(shot.name.matches(Regex("screen-.+\\.png")))
        val png = BitmapFactory.decodeFile(shot.path)
        val decor = controller.get().window.decorView
        assertEquals(listOf(decor.width, decor.height), listOf(png.width, png.height))
        // Shots older than 10 minutes are swept before a capture; newer ones stay.
        assertEquals(listOf(false, true), listOf(old.exists(), recent.exists()))
    }

    @Test
    fun nullWithoutActivityOrFrame() {
        // Created but not laid out yet: the window has no size.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val module = module(controller)
        assertNull(capture(module))
        controller.start().resume().visible().pause().stop().destroy()
        assertNull(capture(module))
    }
}
