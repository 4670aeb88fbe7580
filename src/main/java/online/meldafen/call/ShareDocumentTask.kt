/*
 * Shares a local file through the Android chooser and settles the JS promise either with a
 * rejection code or through startViewerChoice. The source file is checked on the calling thread
 * and then passed to stageForShare. After that, the work moves to the UI thread to build a
 * FileProvider URI and launch the chooser. Every failure after staging calls forgetPreviewBucket
 * on the staged file before rejecting.
 */
package online.meldafen.call

import android.content.ClipData
import android.content.Intent
import android.util.Log

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.common.LifecycleState

class ShareDocumentTask(
    private val promise: Promise,
    private val path: String,
    private val mrn: MatrixRustNative,
    private val displayName: String,
) {
    fun run() {
        val ctx = MatrixRustNative.appContext
        if (ctx == null) {
            promise.reject(
                "MATRIX_RUST_SHARE_FAILED", "Нет контекста приложения")
            return
        }
        val src = localFile(path)
        // A missing file, a directory and an unreadable file all get the same not-found code.
        if (!src.exists() || !src.isFile || !src.canRead()) {
            Log.w("MatrixRustNative", "shareDocument: файла нет")
            promise.reject(
                "MATRIX_RUST_SHARE_NOT_FOUND", "Файл не найден")
            return
        }
        // A zero-length file gets its own empty code, which is separate from not-found.
        if (src.length() <= 0L) {
            Log.w("MatrixRustNative", "shareDocument: пустой файл")
            promise.reject("MATRIX_RUST_SHARE_EMPTY",
                "Файл пуст или повреждён")
            return
        }
        val staged = try {
            mrn.stageForShare(ctx, src, displayName)
        } catch (t: Throwable) {
            // Only the exception class name is logged, not its message.
            Log.w("MatrixRustNative",
                "shareDocument: подготовка не удалась: ${t.javaClass.simpleName}")
            promise.reject(
                "MATRIX_RUST_SHARE_FAILED", "Не удалось поделиться файлом")
            return
        }
        // URI через FileProvider и запуск выбора — в UI-потоке.
        UiThreadUtil.runOnUiThread {
            val uri = try {
                FileProvider.getUriForFile(
                    ctx, "${ctx.packageName}.previewprovider", staged,
                )
            } catch (t: Throwable) {
                Log.w("MatrixRustNative",
                    "shareDocument: getUriForFile failed: ${t.javaClass.simpleName}")
                mrn.forgetPreviewBucket(staged)
                promise.reject(
                    "MATRIX_RUST_SHARE_FAILED",
                    "Не удалось поделиться файлом"
                )
                return@runOnUiThread
            }
            val activity = mrn.currentActivity
            // Launching needs an activity and a React context in RESUMED; if the app is in the
            // background, the user is asked to retry.
            val alive = activity != null &&
                mrn.reactApplicationContext.lifecycleState ==
                    LifecycleState.RESUMED
            if (activity == null || !alive) {
                Log.w("MatrixRustNative",
                    "shareDocument: приложение не на экране")
                mrn.forgetPreviewBucket(staged)
                promise.reject(
                    "MATRIX_RUST_SHARE_NO_ACTIVITY",
                    "Приложение было свёрнуто — повторите"
                )
                return@runOnUiThread
            }
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mrn.previewMimeFor(staged.name)
                putExtra(Intent.EXTRA_STREAM, uri)
                // The URI goes both in EXTRA_STREAM and in ClipData, so the read-grant flag
                // reaches the receiving app through the clip.
                clipData = ClipData.newRawUri(staged.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                // The promise is handed to startViewerChoice, and this code never resolves it
                // itself.
                mrn.startViewerChoice(
                    ctx, activity, intent, staged, promise, "Поделиться")
                Log.i("MatrixRustNative",
                    "shareDocument: выбор приложения type=${intent.type} (без своих активностей)")
            } catch (t: Throwable) {
                Log.w("MatrixRustNative",
                    "shareDocument failed: ${t.javaClass.simpleName}")
                mrn.forgetPreviewBucket(staged)
                promise.reject("MATRIX_RUST_SHARE_FAILED",
                    "Не удалось поделиться файлом")
            }
        }
    }
}
