/*
 * Downloads an HTTP(S) file into a cache folder chosen from the URL and resolves the promise with
 * the file's path and size. It first checks the app context and the URL. It then streams the body
 * into a temporary file under size and time limits and moves that file to its final name. Finally
 * it prunes the cache root. On every failure after the temporary file is named, that file is
 * deleted and the promise is rejected with a specific code.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Скачивает файл вложения по `urlString` во временный cache-каталог `calendar-attachments`
 * и отдаёт путь к файлу и его размер.
 *
 * Файл сначала пишется во временный `.part-`-файл, затем переносится на место.
 * Лимиты: 300 МБ на файл и 15 минут на загрузку; после загрузки каталог кэша
 * подрезается через pruneBuckets(…, 20).
 */
internal fun MatrixRustNative.downloadFileToCacheJob(
  promise: Promise,
  urlString: String,
  fileName: String?,
  authHeader: String,
) {
  val ctx = MatrixRustNative.appContext
  if (ctx == null) {
    promise.reject("MATRIX_RUST_NO_CONTEXT", "Нет контекста приложения")
    return
  }
  // A malformed string makes the constructor throw, so the error becomes null and gets the same
  // bad-URL rejection as a non-HTTP scheme.
  val url = try {
    URL(urlString)
  } catch (e: Throwable) {
    null
  }
  if (url == null || !isHttpScheme(url.protocol)) {
    Log.w("MatrixRustNative", "downloadFileToCache: некорректный URL (scheme=${url?.protocol})")
    promise.reject("MATRIX_RUST_DL_BAD_URL", "Некорректная ссылка на файл")
    return
  }
  val root = File(ctx.cacheDir, "calendar-attachments")
  // The folder name is the first 16 characters of sha1Hex of the full URL string, so repeat
  // downloads of one URL land in the same folder.
  val bucket = File(root, sha1Hex(urlString).take(16))
  if (!bucket.exists()) bucket.mkdirs()
  val name = previewFileName(fileName, url.path.substringAfterLast('/'))
  val target = File(bucket, name)
  // A random suffix gives each call its own partial file, so two downloads of the same URL never
  // share one, and the target appears only when complete.
  val tmp = File(bucket, "$name.part-${UUID.randomUUID()}")
  var connection: HttpURLConnection? = null
  try {
    connection = openWithRedirects(url, authHeader)
    // contentLengthLong is -1 when no length is sent, which passes this check, and the byte count
    // in the loop still enforces the limit.
    val announced = connection.contentLengthLong
    if (announced > 300_000_000L) {
      throw IllegalStateException("Файл слишком большой (${announced / 1_000_000} МБ)")
    }
    val startedAt = System.currentTimeMillis()
    var written = 0L
    connection.inputStream.use { input ->
      BufferedInputStream(input).use { bin ->
        FileOutputStream(tmp).use { out ->
          val buf = ByteArray(64 * 1024)
          while (true) {
            val read = bin.read(buf)
            if (read == -1) break
            out.write(buf, 0, read)
            written += read
            // The check runs after each write, so at most one 64 KiB buffer past 300 MB reaches
            // the temporary file before the catch deletes it.
            if (written > 300_000_000L) {
              throw IllegalStateException("Файл превышает лимит 300 МБ")
            }
            // The 900,000 ms limit (15 minutes) is checked only after a read returns, so a single
            // blocking read is not interrupted here.
            if (System.currentTimeMillis() - startedAt > 900_000L) {
              throw IllegalStateException("Истекло время загрузки файла")
            }
          }
          out.flush()
        }
      }
    }
    if (written <= 0L) {
      tmp.delete()
      promise.reject("MATRIX_RUST_DL_EMPTY", "Сервер вернул пустой файл")
      return
    }
    // Deleting first lets the rename replace an earlier file of the same name, and if the rename
    // still fails, a copy followed by a delete gives the same result.
    target.delete()
    if (!tmp.renameTo(target)) {
      tmp.copyTo(target, overwrite = true)
      tmp.delete()
    }
    val size = target.length()
    pruneBuckets(root, 20)
    Log.i("MatrixRustNative", "downloadFileToCache ok host=${url.host} size=$size → ${target.path}")
    val out = Arguments.createMap()
    out.putString("path", target.path)
    out.putDouble("size", size.toDouble())
    promise.resolve(out)
  } catch (e: HttpStatusError) {
    tmp.delete()
    Log.w("MatrixRustNative", "downloadFileToCache: host=${url.host} HTTP ${e.code}")
    promise.reject("MATRIX_RUST_DL_HTTP", "Сервер вернул HTTP ${e.code}")
  } catch (t: Throwable) {
    tmp.delete()
    // The error text goes through redactUrls before it is logged or returned to JavaScript.
    val detail = redactUrls(errDetail(t))
    Log.w("MatrixRustNative", "downloadFileToCache failed: $detail")
    promise.reject("MATRIX_RUST_DL_FAILED", "Не удалось скачать файл: $detail", t)
  } finally {
    // Ошибки disconnect игнорируются.
    try {
      // connection stays null when openWithRedirects throws, which is why the call is null-safe.
      connection?.disconnect()
    } catch (e: Throwable) {
    }
  }
}
