package online.meldafen.call

import android.app.Activity
import android.content.Intent

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext

import org.gallarel.rustcomponents.sdk.Client

/*
 * Granting a login to another device by QR code: QrLoginScannerActivity is started for a result, and
 * its outcome is resolved to JS.
 */

/** Request code of the scanner's startActivityForResult. */
internal const val REQ_QR_LOGIN = 51714

/** The logged-in client the QR scanner grants with (the same value as [MatrixRustNative.client]). */
fun MatrixRustNative.Companion.activeClient(): Client? = client

/** Starts the scanner; [promise] gets {ok, cancelled} or {ok: false, errorCode, errorMessage} when it ends. */
internal fun MatrixRustNative.startQrLoginScanner(promise: Promise) {
    val activity = currentActivity ?: return promise.reject("MATRIX_RUST_QR_LOGIN_FAILED", "no current activity")
    val listener = QrLoginResultListener(reactApplicationContext, promise)
    reactApplicationContext.addActivityEventListener(listener)
    try {
        activity.startActivityForResult(Intent(activity, QrLoginScannerActivity::class.java), REQ_QR_LOGIN)
    } catch (t: Throwable) {
        reactApplicationContext.removeActivityEventListener(listener)
        promise.reject("MATRIX_RUST_QR_LOGIN_FAILED", "cannot start the QR scanner: ${errDetail(t)}", t)
    }
}

/** Takes the scanner's one result, resolves it and unregisters itself. */
internal class QrLoginResultListener(private val ctx: ReactContext, private val promise: Promise) : ActivityEventListener {
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQ_QR_LOGIN) return
        ctx.removeActivityEventListener(this)
        promise.resolve(Arguments.createMap().apply {
            putBoolean("ok", resultCode == Activity.RESULT_OK)
            putBoolean("cancelled", resultCode == Activity.RESULT_CANCELED)
            if (resultCode == QrLoginScannerActivity.RESULT_ERROR) {
                putStrOrNull(this, "errorCode", data?.getStringExtra(QrLoginScannerActivity.EXTRA_ERROR_CODE))
                putStrOrNull(this, "errorMessage", data?.getStringExtra(QrLoginScannerActivity.EXTRA_ERROR_MSG))
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {}
}
