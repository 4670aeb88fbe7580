/*
 * Robolectric tests for SmsConsentModule's SMS consent flow. The phone-auth broadcasts and consent
 * results are played by hand. smsRetrieved sends the SMS_RETRIEVED broadcast and drains the main
 * looper. answer pops the consent activity the module started for result and feeds it a result.
 * The tests check that the module starts listening only when the Play services package is
 * installed, and check the emitted events. After a code, a denial, a timeout or stopListening, a
 * later broadcast must open nothing and emit nothing.
 */
package online.meldafen.call

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmsConsentModuleTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity, React context
     * and event list.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val react = (activity.application as MainApplication).reactNativeHost.currentReactContext!!
    private val sms = react.getNativeModule("SmsConsentNative") as SmsConsentModule
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    /**
     * The consent intent carried by every broadcast; answer checks that the module started exactly
     * this action for result.
     */
    private val consent = Intent("com.google.android.gms.auth.api.phone.USER_CONSENT")

    init {
        // Records each event's name together with its payload as a plain map.
        react.addJSEventListener { name, data -> events += name to (data as ReadableMap).toHashMap() }
        // Robolectric sends every broadcast from the app's own process: it stands for Play services,
        // the sender that holds SmsRetriever.SEND_PERMISSION, which the module's receiver requires.
        shadowOf(activity.application).grantPermissions(SmsRetriever.SEND_PERMISSION)
    }

    /**
     * Adds a package named com.google.android.gms to the shadow package manager; without it, start
     * resolves false.
     */
    private fun installPlayServices() =
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

    private fun start(): Any? = JsPromise().also { sms.startListening(it) }.await().value

    /** The device's SMS_RETRIEVED broadcast. */
    private fun smsRetrieved(code: Int) {
        activity.application.sendBroadcast(Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
            .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", Status(code))
            .putExtra("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", consent))
        // Runs the queued main-looper work, so the receiver has handled the broadcast before the
        // test goes on.
        ShadowLooper.idleMainLooper()
    }

    /** The user answers the consent dialog the module opened. */
    private fun answer(result: Int, message: String?) {
        // Takes the next intent started for result off the shadow's queue; null means no dialog
        // was opened.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent.action, started.intent.action)
        // receiveResult routes the result through the activity's onActivityResult, which is how
        // the module sees the answer.
        shadowOf(activity).receiveResult(started.intent, result,
            Intent().putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", message))
    }

    @Test
    fun smsCodeReachesJsAfterConsent() {
        installPlayServices()
        assertEquals(true, start())
        smsRetrieved(CommonStatusCodes.SUCCESS)
        answer(Activity.RESULT_OK, "Your code: 123456")
        // Exactly one event, carrying the SMS text unchanged.
        assertEquals(listOf("smsRetrieved" to mapOf("message" to "Your code: 123456")), events)
    }

    @Test
    fun deniedTimeoutStopAndOneShot() {
        installPlayServices()
        // Denied: smsDenied, and the flow is over — a second SMS opens no dialog.
        assertEquals(true, start())
        smsRetrieved(CommonStatusCodes.SUCCESS)
        answer(Activity.RESULT_CANCELED, null)
        smsRetrieved(CommonStatusCodes.SUCCESS)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Timeout: smsTimeout once, then nothing more.
        assertEquals(true, start())
        smsRetrieved(CommonStatusCodes.TIMEOUT)
        // The second timeout emits nothing, because the first ended the flow.
        smsRetrieved(CommonStatusCodes.TIMEOUT)
        assertEquals(listOf("smsDenied", "smsTimeout"), events.map { it.first })
        // stopListening: a later SMS neither opens the dialog nor emits.
        assertEquals(true, start())
        assertEquals(true, JsPromise().also { sms.stopListening(it) }.await().value)
        smsRetrieved(CommonStatusCodes.SUCCESS)
        smsRetrieved(CommonStatusCodes.TIMEOUT)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Still only smsDenied and smsTimeout.
        assertEquals(2, events.size)
    }

    @Test
    fun noPlayServicesMeansNoListening() {
        // Without the Play services package, start resolves false and a later broadcast emits
        // nothing.
        assertEquals(false, start())
        smsRetrieved(CommonStatusCodes.TIMEOUT)
        assertEquals(emptyList<Any>(), events)
    }
}
