/*
 * Checks app startup under Robolectric. It covers which native modules the React context
 * registers, and how MainActivity applies lock-screen window flags from incoming-call intents. It
 * also checks that the foreground-sync switch is what ArcaryBootReceiver reads, and that clearing
 * the React host undoes module state. Each test builds its own MainActivity and reaches modules
 * through MainApplication's React host.
 */
package online.meldafen.call

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * An explicit intent to MainActivity carrying incoming-call extras; the tests store the nonce
     * for the call id before sending it.
     */
    private fun callIntent(callId: String, nonce: String) = Intent(Intent.ACTION_MAIN).apply {
        setClassName("online.meldafen.call", "online.meldafen.call.MainActivity")
        putExtra(IncomingCallModule.EXTRA_INCOMING, true)
        putExtra(IncomingCallModule.EXTRA_CALL_ID, callId)
        putExtra(IncomingCallModule.EXTRA_NONCE, nonce)
    }

    @Test
    fun startRegistersTheNineModules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val react = (activity.application as MainApplication).reactNativeHost.currentReactContext!!
        // List equality checks the registration order as well as the names.
        assertEquals(
            listOf(
                "MatrixRustNative", "MatrixRustEvents", "ShareIntentNative", "IncomingCallNative",
                "ForegroundSyncNative", "SmsConsentNative", "ApkUpdaterNative", "LearningScormNative",
                "ScreenCaptureNative",
            ),
            react.nativeModules.map { it.getName() },
        )
        // The context's current activity must be this very instance.
        assertTrue(react.currentActivity === activity)
    }

    @Test
    fun mainActivityAppliesCallWindowOnCreateAndNewIntentAndBacksOutByDefault() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The nonce is stored before the activity is created, so the launching intent carries a
        // known pair.
        IncomingCallModule.storeNonce(app, "c1", "n1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, callIntent("c1", "n1")).setup()
        val activity = controller.get()
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        // The window settings follow the intent that arrives later: a plain intent clears them.
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertFalse(shadowOf(activity).showWhenLocked)
        IncomingCallModule.storeNonce(app, "c2", "n2")
        // A new call id and nonce are stored first, and the later intent sets the flags again.
        controller.newIntent(callIntent("c2", "n2"))
        assertTrue(shadowOf(activity).showWhenLocked)

        // By default, back finishes the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun foregroundSyncSwitchIsWhatTheBootReceiverReads() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val react = (activity.application as MainApplication).reactNativeHost.currentReactContext!!
        val module = react.getNativeModule("ForegroundSyncNative") as ForegroundSyncModule
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)

        // Turning sync on resolves true and starts ArcaryForegroundService.
        val on = JsPromise().also { module.setEnabled(true, it) }
        assertEquals(true, on.await().value)
        assertEquals(ArcaryForegroundService::class.java.name,
            shadowOf(activity.application).nextStartedService.component!!.className)
        // With the switch on, a boot intent makes the receiver log headless-resume.
        ArcaryBootReceiver().onReceive(activity, boot)
        assertTrue(ShadowLog.getLogsForTag("ArcaryBootReceiver").last().msg.contains("headless-resume"))

        // Turning sync off resolves false and stops the service; the boot receiver then logs
        // disabled.
        assertEquals(false, JsPromise().also { module.setEnabled(false, it) }.await().value)
        assertEquals(ArcaryForegroundService::class.java.name,
            shadowOf(activity.application).nextStoppedService.component!!.className)
        assertEquals(false, JsPromise().also { module.isEnabled(it) }.await().value)
        ArcaryBootReceiver().onReceive(activity, boot)
        assertTrue(ShadowLog.getLogsForTag("ArcaryBootReceiver").last().msg.contains("disabled"))
    }

    @Test
    fun clearingTheReactInstanceTearsDownTheModules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = (activity.application as MainApplication).reactNativeHost
        val react = host.currentReactContext!!
        // JS holds the lock-screen call UI and listens for SMS codes (Play services installed).
        shadowOf(activity.packageManager).installPackage(
            android.content.pm.PackageInfo().apply { packageName = "com.google.android.gms" })
        // startListening must resolve true, registering one SMS receiver.
        assertEquals(true, JsPromise().also { (react.getNativeModule("SmsConsentNative") as SmsConsentModule).startListening(it) }.await().value)
        (react.getNativeModule("IncomingCallNative") as IncomingCallModule)
            .setLockScreenCall(com.facebook.react.bridge.Arguments.createMap().apply { putBoolean("hold", true) })
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(activity).showWhenLocked)
        // Matches by class-name prefix so that nested or anonymous receiver classes inside
        // SmsConsentModule count too.
        val smsReceivers = { shadowOf(activity.application).registeredReceivers.count { it.broadcastReceiver.javaClass.name.startsWith(SmsConsentModule::class.java.name) } }
        assertEquals(1, smsReceivers())

        // Clearing the host drops the React context; after idling, the SMS receiver is gone and
        // the lock-screen flag is cleared.
        host.clear()
        ShadowLooper.idleMainLooper()
        assertNull(host.currentReactContext)
        assertEquals(0, smsReceivers())
        assertFalse(shadowOf(activity).showWhenLocked)
    }
}
