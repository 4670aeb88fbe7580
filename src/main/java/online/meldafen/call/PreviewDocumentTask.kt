/*
 * Opens one local file in an external app. It first checks that the app context exists and that
 * the file exists, is readable and is non-empty, then stages the file under displayName and passes
 * it to the system viewer. Each failed check rejects the promise with its own code and stops.
 */
package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Promise

internal class PreviewDocumentTask(
    private val promise: Promise,
    private val path: String,
    private val mrn: MatrixRustNative,
    private val displayName: String,
) {

    /** Открыть файл во внешнем приложении: файл стейджится под читаемым именем
     * [displayName] и открывается системным вьюером. */
    fun run() {
        val context = MatrixRustNative.appContext
        if (context == null) {
            promise.reject("MATRIX_RUST_NO_CONTEXT", "Нет контекста приложения")
            return
        }
        val src = localFile(path)
        // A missing path, a directory and an unreadable file all reject with the same NOT_FOUND
        // code.
        if (!src.exists() || !src.isFile || !src.canRead()) {
            Log.w("MatrixRustNative", "previewDocument: файла нет по пути ${src.path}")
            promise.reject("MATRIX_RUST_PREVIEW_NOT_FOUND", "Файл не найден")
            return
        }
        // Нулевой файл не откроется — сообщаем, что файл пуст или повреждён.
        if (src.length() <= 0L) {
            Log.w("MatrixRustNative", "previewDocument: пустой файл ${src.path}")
            promise.reject("MATRIX_RUST_PREVIEW_EMPTY", "Файл пуст или повреждён")
            return
        }
        // Errors from staging or from opening both reject with PREVIEW_FAILED.
        try {
            val staged = mrn.stageForPreview(context, src, displayName)
            // run never resolves the promise itself; on success, settling it is left to
            // openInSystemViewer.
            mrn.openInSystemViewer(context, staged, promise)
        } catch (e: Throwable) {
            Log.w("MatrixRustNative", "previewDocument failed: ${mrn.errDetail(e)}")
            promise.reject(
                "MATRIX_RUST_PREVIEW_FAILED",
                "Не удалось открыть файл: ${mrn.errDetail(e)}",
                e,
            )
        }
    }
}
