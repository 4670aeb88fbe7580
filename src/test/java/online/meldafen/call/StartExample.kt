package online.meldafen.call

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start, with the JS side played by this example: MainApplication and MainActivity come up
 * through the normal launch, then it lists the registered modules and calls two of them.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application as MainApplication
        val react: ReactApplicationContext = app.reactNativeHost.currentReactContext!!
        println("modules: " + react.nativeModules.joinToString { it.getName() })

        val version = JsPromise()
        (react.getNativeModule("ApkUpdaterNative") as ApkUpdaterModule).getVersionCode(version)
        println("ApkUpdaterNative.getVersionCode -> ${version.await().value}")

        val dir = File(activity.cacheDir, "scorm-example").apply { mkdirs() }
        File(dir, "index.html").writeText("<html></html>")
        val entry = JsPromise()
        (react.getNativeModule("LearningScormNative") as LearningScormModule).findEntryPoint(dir.path, entry)
        println("LearningScormNative.findEntryPoint -> ${entry.await().value ?: entry.code}")
    }
}
