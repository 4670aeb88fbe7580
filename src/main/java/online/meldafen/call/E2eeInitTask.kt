package online.meldafen.call

import android.util.Log
import org.gallarel.rustcomponents.sdk.Client

/** Фоновые init-задачи E2EE после логина. */
internal class E2eeInitTask(private val c: Client) {

    /**
     * Ждём завершения init-тасков E2EE (публикация device-keys + OTK). Ошибка здесь не
     * фатальна: логируем и идём дальше.
     */
    suspend fun run() {
        try {
            // Every Throwable is caught here, so the caller's login flow goes on whether or not
            // the tasks finish.
            c.encryption().waitForE2eeInitializationTasks()
            MatrixRustNative.diag("login: e2ee init tasks done (device-keys/OTK published)")
        } catch (e: Throwable) {
            MatrixRustNative.diag("login: e2ee init tasks failed (non-fatal): ${e.message}", Log.WARN)
        }
    }
}
