package online.meldafen.call

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.File
import java.io.FileOutputStream

/** Перекодировка 16-bit PNG → 8-bit sRGB для отправки. Если перекодировка не нужна,
 *  промис разрешается в null. */
internal fun normalizeImageForSend(promise: Promise, inputPath: String) {
  // Without an app context no copy directory can be made, so this is a rejection rather than a
  // null result.
  val context = MatrixRustNative.appContext
  if (context == null) {
    promise.reject("MATRIX_RUST_NO_CONTEXT", "no app context")
    return
  }
  // Не локальный файл — перекодировать нечего.
  if (!isLocalFilePath(inputPath)) {
    promise.resolve(null)
    return
  }
  val input = localFile(inputPath)

  // MARK: дешёвый pre-check IHDR — БЕЗ полной загрузки пикселей.
  // JPEG/8-bit PNG возвращаем без декодирования.
  val head = try {
    // 33 bytes cover the 8-byte PNG signature plus the first chunk (4 length, 4 type, 13 IHDR
    // data, 4 CRC).
    readFileHead(input, 33)
  } catch (error: Throwable) {
    promise.reject(
      "MATRIX_RUST_NORMALIZE_LOAD_FAILED",
      "could not read image at ${input.path}: ${error.message}",
      error,
    )
    return
  }
  val ihdr = pngIhdr(head)
  if (ihdr == null || !pngNeedsEightBitRecode(ihdr)) {
    promise.resolve(null)
    return
  }

  // PNG с EXIF-поворотом оставляем как есть: BitmapFactory не применяет ориентацию,
  // а перекодировка потеряла бы маркер поворота.
  if (exifRotatesImage(input.path)) {
    Log.i("MatrixRustNative", "normalizeImageForSend: PNG с EXIF-поворотом — уходит исходник")
    promise.resolve(null)
    return
  }

  // MARK: полная загрузка → рендер в 8-bit sRGB → перекодировка с проверкой результата.
  var decoded: Bitmap? = null
  var rendered: Bitmap? = null
  var output: File? = null
  var stage = "MATRIX_RUST_NORMALIZE_LOAD_FAILED"
  // Errors that are not NormalizeImageError get the code of the current stage, so stage is
  // advanced before each phase.
  return try {
    val opts = BitmapFactory.Options().apply {
      inPreferredConfig = Bitmap.Config.ARGB_8888 // 16-bit источник всё равно в 8 бит
      inScaled = false                            // никакой плотностной подмены размера
      // API 26+: декодируем сразу в sRGB.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
      }
    }
    val source = BitmapFactory.decodeFile(input.path, opts)
      ?: throw NormalizeImageError(
        "MATRIX_RUST_NORMALIZE_LOAD_FAILED",
        "could not decode image at ${input.path}",
      )
    // Tracked so the finally block frees it if a later step throws.
    decoded = source

    // Размеры декодированного битмапа должны совпасть с IHDR.
    if (source.width.toLong() != ihdr.width || source.height.toLong() != ihdr.height) {
      throw NormalizeImageError(
        "MATRIX_RUST_NORMALIZE_LOAD_FAILED",
        "decoded ${source.width}x${source.height}, IHDR ${ihdr.width}x${ihdr.height}",
      )
    }

    stage = "MATRIX_RUST_NORMALIZE_ENCODE_FAILED"
    // MARK: рендер в ARGB_8888 sRGB с сохранением hasAlpha источника. Любой иной
    // config или color space перерисовывается в новый битмап.
    val renderConfig = Bitmap.Config.ARGB_8888
    val hasAlpha = source.hasAlpha()
    val decodedConfig = source.config
    // An already conforming bitmap is reused, and then rendered stays null.
    val bitmap = if (decodedConfig == renderConfig && isSrgbBitmap(source)) {
      source
    } else {
      val cs = ColorSpace.get(ColorSpace.Named.SRGB)
      val target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Bitmap.createBitmap(source.width, source.height, renderConfig, hasAlpha, cs)
      } else {
        Bitmap.createBitmap(source.width, source.height, renderConfig)
          .also { it.setHasAlpha(hasAlpha) } // сохранить непрозрачность на старом API
      }
      rendered = target
      Canvas(target).drawBitmap(source, 0f, 0f, null)
      // Clearing decoded prevents a second recycle in finally; rendered now owns the pixels.
      source.recycle() // источник уже не нужен — экономим память
      decoded = null
      target
    }
    // Проверяем итоговый битмап.
    if (bitmap.config != Bitmap.Config.ARGB_8888 || !isSrgbBitmap(bitmap)) {
      throw NormalizeImageError(
        "MATRIX_RUST_NORMALIZE_ENCODE_FAILED",
        "rendered bitmap is not 8-bit sRGB (${bitmap.config})",
      )
    }

    stage = "MATRIX_RUST_NORMALIZE_WRITE_FAILED"
    val target = NormalizedSendCopies.newCopyFile(context)
    output = target

    // use closes the stream before the header is read back below, so the bytes are complete on
    // disk.
    val compressed = FileOutputStream(target).use { stream ->
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream) // quality для PNG игнорируется
    }
    if (!compressed) {
      throw NormalizeImageError("MATRIX_RUST_NORMALIZE_ENCODE_FAILED", "Bitmap.compress returned false")
    }

    // Проверка записанных байтов: 8-bit, ширина/высота, альфа.
    val outIhdr = pngIhdr(readFileHead(target, 33))
      ?: throw NormalizeImageError("MATRIX_RUST_NORMALIZE_ENCODE_FAILED", "result is not a PNG")
    if (outIhdr.bitDepth != 8 || outIhdr.width != ihdr.width || outIhdr.height != ihdr.height) {
      throw NormalizeImageError(
        "MATRIX_RUST_NORMALIZE_ENCODE_FAILED",
        "result is ${outIhdr.bitDepth}-bit ${outIhdr.width}x${outIhdr.height}",
      )
    }
    // PNG color types 4 (grey+alpha) and 6 (RGBA) are the only ones with an alpha channel.
    if (hasAlpha && outIhdr.colorType != 4 && outIhdr.colorType != 6) {
      // у источника была альфа, а color type результата её не содержит
      throw NormalizeImageError("MATRIX_RUST_NORMALIZE_ENCODE_FAILED", "alpha lost (colorType ${outIhdr.colorType})")
    }

    // API 26+: записанный файл должен читаться как sRGB.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Bounds-only decode fills outColorSpace without allocating pixels.
      val check = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(target.path, check)
      if (check.outColorSpace != ColorSpace.get(ColorSpace.Named.SRGB)) {
        throw NormalizeImageError(
          "MATRIX_RUST_NORMALIZE_ENCODE_FAILED",
          "result color space is ${check.outColorSpace?.name}",
        )
      }
    }

    val outSize = target.length()
    if (outSize <= 0) throw NormalizeImageError("MATRIX_RUST_NORMALIZE_WRITE_FAILED", "result is empty")

    Log.i(
      "MatrixRustNative",
      "normalizeImageForSend png16→png8 ${ihdr.width}x${ihdr.height} " +
        "type=${ihdr.colorType} decoded=$decodedConfig alpha=$hasAlpha → $outSize bytes",
    )

    promise.resolve(Arguments.createMap().apply {
      putString("path", target.path)
      // Bridge maps carry numbers as doubles, so the Long size and Int sizes are converted.
      putDouble("size", outSize.toDouble())
      putDouble("width", ihdr.width.toDouble())
      putDouble("height", ihdr.height.toDouble())
    })
  } catch (error: Throwable) {
    // При любом провале после создания копии удаляем её каталог.
    output?.parentFile?.let { deleteWithoutFollowingLinks(it) }
    val code = (error as? NormalizeImageError)?.code ?: stage
    Log.w("MatrixRustNative", "normalizeImageForSend failed ($code): $error")
    promise.reject(code, "normalizeImageForSend: ${error.message}", error)
  } finally {
    // Runs after the promise is settled, and a recycle error is swallowed so it cannot escape.
    decoded?.let { runCatching { it.recycle() } }
    rendered?.let { runCatching { it.recycle() } }
  }
}
