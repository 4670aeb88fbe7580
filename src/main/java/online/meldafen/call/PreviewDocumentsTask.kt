package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray

import java.io.File

/** Открыть один из переданных файлов во внешнем приложении: выбирается файл по
 * [startIndex] среди существующих и открывается системным вьюером. */
internal class PreviewDocumentsTask(
    private val promise: Promise,
    private val paths: ReadableArray,
    private val startIndex: Double,
    private val mrn: MatrixRustNative,
) {

    fun run() {
        val context = MatrixRustNative.appContext
        if (context == null) {
            promise.reject("MATRIX_RUST_NO_CONTEXT", "Нет контекста приложения")
            return
        }
        // Собираем читаемые непустые файлы с их индексами; недоступные пропускаем.
        val candidates = ArrayList<Pair<Int, File>>()
        // Entries keep their position in paths, so startIndex refers to the caller's array and not
        // to the filtered list.
        for (i in 0 until paths.size()) {
            val p: String? = try {
                paths.getString(i)
            } catch (_: Throwable) {
                null // кривой/не string элемент — мимо, не валим весь batch
            }
            if (p.isNullOrBlank()) continue
            val f = localFile(p)
            // These are the same checks as the single-file preview, but here empty files are
            // skipped without a separate EMPTY rejection.
            if (f.exists() && f.isFile && f.canRead() && f.length() > 0L) candidates.add(i to f)
        }
        if (candidates.isEmpty()) {
            Log.w("MatrixRustNative", "previewDocuments: ни одного существующего файла из ${paths.size()}")
            promise.reject("MATRIX_RUST_PREVIEW_NOT_FOUND", "Файл не найден")
            return
        }
        // startIndex: тот же индекс, иначе ближайший следующий, иначе последний.
        val want = startIndex.toInt()
        val start = candidates.firstOrNull { it.first == want }
            ?: candidates.firstOrNull { it.first > want }
            ?: candidates.last()
        try {
            // No display name is passed in, so the file is staged under its own name.
            val primary = mrn.stageForPreview(context, start.second, start.second.name)
            mrn.openInSystemViewer(context, primary, promise)
        } catch (e: Throwable) {
            Log.w("MatrixRustNative", "previewDocuments failed: ${mrn.errDetail(e)}")
            promise.reject(
                "MATRIX_RUST_PREVIEW_FAILED",
                "Не удалось открыть файл: ${mrn.errDetail(e)}",
                e,
            )
        }
    }
}
