package online.meldafen.call

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.camera.lifecycle.ProcessCameraProvider
import com.facebook.react.bridge.ReadableMap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import org.gallarel.rustcomponents.sdk.QrLoginRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Push-notification content and granting a login by QR code, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class MatrixRustNotifyQrTest : MatrixJsTest() {
    private lateinit var scannerIntent: Intent
    private val scanners = mutableListOf<ActivityController<QrLoginScannerActivity>>()

    @After
    fun tearDown() {
        scanners.forEach { it.destroy() }
        ProcessCameraProvider.sourceImage = null
    }

    private fun notif(room: String, event: String, unfiltered: Boolean, s: ReadableMap, token: String = s.getString("accessToken")!!) =
        call { mrn.fetchNotification(room, event, unfiltered, server.url, alice, s.getString("deviceId")!!, token, it) }

    private fun body(m: ReadableMap) = JSONObject(m.getString("contentJson")!!).getString("body")

    @Test
    fun notificationContentWithAndWithoutLiveClient() {
        val s = login()
        map { mrn.startSync(it) }
        val room = server.createRoom(alice, "Team", members = listOf(bob))
        val ev = server.postMessage(room, bob, "hi Alice")
        // Live client: the event comes from it, whatever token JS passes.
        val live = notif(room, ev, true, s, token = "stale").value as ReadableMap
        assertEquals(listOf("event", bob, "hi Alice"), listOf(live.getString("status"), live.getString("sender"), body(live)))
        map { mrn.tearDownClient(it) }
        // No client: an ephemeral one restored from the saved session renders it through the notification client.
        val m = notif(room, ev, false, s).value as ReadableMap
        assertEquals(listOf("event", "Bob", "Team", "hi Alice"),
            listOf(m.getString("status"), m.getString("senderDisplayName"), m.getString("roomDisplayName"), body(m)))
        assertEquals(2.0, m.getDouble("roomJoinedMembersCount"), 0.0)
    }

    @Test
    fun notificationFilteringNotFoundAndBadToken() {
        val s = login()
        map { mrn.startSync(it) }
        val room = server.createRoom(alice, "Team", members = listOf(bob))
        val own = server.postMessage(room, alice, "mine")
        // Filtered with a live client still goes through the notification client: own events are filtered out.
        assertEquals("filteredOut", (notif(room, own, false, s).value as ReadableMap).getString("status"))
        map { mrn.tearDownClient(it) }
        // Unfiltered without a client: fetched directly, own event included.
        assertEquals("mine", body(notif(room, own, true, s).value as ReadableMap))
        assertEquals("notFound", (notif(room, "\$nope", false, s).value as ReadableMap).getString("status"))
        // A blank token is no token, though the devices the server made itself (bob's phone) have none.
        server.addDevice(bob, "PHONE")
        for (token in listOf("bogus", "")) {
            val bad = notif(room, own, false, s, token = token)
            assertEquals("MATRIX_RUST_NOTIFICATION_FAILED", bad.code)
            assertTrue(bad.message!!, bad.message!!.contains("M_UNKNOWN_TOKEN"))
        }
    }

    // ---------------- QR login ----------------

    private fun qrPixels(text: String): IntArray {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        return IntArray(300 * 300) { if (m[it % 300, it / 300]) Color.BLACK else Color.WHITE }
    }

    /** The camera sees [text] as a QR code. */
    private fun showQr(text: String) {
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        ProcessCameraProvider.sourceImage = Bitmap.createBitmap(qrPixels(text), 300, 300, Bitmap.Config.ARGB_8888)
    }

    /**
     * The camera sees a new login QR code. ZXing's detector misses about one pristine code in a hundred,
     * at any size, and the stand-in camera's frames never vary as a real camera's do, so a code that
     * ZXing's own reader can't read is passed over.
     */
    private fun showNewQrLogin(): QrLoginRequest {
        val text = { r: QrLoginRequest -> String(r.qrCode, Charsets.ISO_8859_1) }
        val req = generateSequence { server.newQrLogin() }.first {
            runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(300, 300, qrPixels(text(it)))))) }.isSuccess
        }
        showQr(text(req))
        return req
    }

    /** JS asks for the grant; the scanner the module started is created as the system would. */
    private fun startScanner(p: JsPromise): QrLoginScannerActivity {
        mrn.grantLoginWithQrCode(p)
        scannerIntent = shadowOf(main).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(QrLoginScannerActivity::class.java, scannerIntent).setup().also { scanners += it }.get()
    }

    /** The scanner finished: the system hands its result to MainActivity, and the promise settles. */
    private fun result(scanner: QrLoginScannerActivity, p: JsPromise): Map<String, Any?> {
        waitUntil("scanner finished") { scanner.isFinishing }
        shadowOf(main).receiveResult(scannerIntent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        return (p.await().value as ReadableMap).toHashMap()
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: Activity) = views(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    /** The next activity started that matches [what] (the scanner's own start is also listed). */
    private fun started(what: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        waitUntil("started activity") { found = shadowOf(main).nextStartedActivity?.takeIf(what); found != null }
        return found!!
    }

    private fun openedTab() = started { it.action == Intent.ACTION_VIEW }

    @Test
    fun grantsLoginScannedFromQrCode() {
        login()
        val req = showNewQrLogin()
        val p = JsPromise()
        val scanner = startScanner(p)
        val tab = openedTab()
        assertEquals("${server.url}/oauth/device?code=${req.id}", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertTrue(texts(scanner).contains(server.qrLoginCheckCode(req.id)))
        server.approveQrLogin(req.id)
        assertEquals(mapOf("ok" to true, "cancelled" to false), result(scanner, p))
        assertTrue(server.devices(alice).contains(server.qrLoginDevice(req.id)))
        assertTrue(texts(scanner).contains("Готово"))
        started { it.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun scannerErrorsReachJs() {
        // No client.
        var p = JsPromise()
        assertEquals("NOT_LOGGED_IN", result(startScanner(p), p)["errorCode"])
        login()
        // A QR code that is not a login code.
        showQr("https://example.org/hello")
        p = JsPromise()
        val invalid = result(startScanner(p), p)
        assertEquals(listOf(false, false, "QR_INVALID"), listOf(invalid["ok"], invalid["cancelled"], invalid["errorCode"]))
        // The new device gives up while the user should confirm.
        val req = showNewQrLogin()
        p = JsPromise()
        val scanner = startScanner(p)
        openedTab()
        server.cancelQrLogin(req.id)
        val failed = result(scanner, p)
        assertEquals(listOf("GRANT_FAILED", "the other device cancelled the login"), listOf(failed["errorCode"], failed["errorMessage"]))
        assertNull(server.qrLoginDevice(req.id))
    }

    @Test
    fun deniedCameraCancelAndBack() {
        login()
        var p = JsPromise()
        var scanner = startScanner(p)
        val asked = shadowOf(scanner).lastRequestedPermission
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertTrue(texts(scanner).any { it.startsWith("Нет доступа к камере") })
        assertFalse(scanner.isFinishing)
        views(scanner.window.decorView).filterIsInstance<Button>().single().performClick()
        assertEquals(mapOf("ok" to false, "cancelled" to true), result(scanner, p))
        // With the camera allowed, back cancels while nothing is in view.
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        ProcessCameraProvider.sourceImage = null
        p = JsPromise()
        scanner = startScanner(p)
        scanner.onBackPressed()
        assertEquals(mapOf("ok" to false, "cancelled" to true), result(scanner, p))
    }
}
