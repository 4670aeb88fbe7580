/*
 * Loads a local image, shrinks it to fit a square of maxDim pixels, applies its EXIF orientation,
 * writes it as a JPEG in the app cache, and resolves the React Native promise with the file path,
 * byte size, width and height. A bounds-only decode reads the source size. A power-of-two
 * subsampled decode follows, then one matrix that combines orientation with any remaining
 * downscale. Failures reject with their own code, and the final bitmap is recycled in finally.
 */
package online.meldafen.call

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min

internal suspend fun compressImage(inputPath: String, promise: Promise, maxDimension: Double, quality: Double) {
  var decoded: Bitmap? = null
  try {
    val input = localFile(inputPath)
    if (!input.exists()) {
      promise.reject("MATRIX_RUST_COMPRESS_LOAD_FAILED", "could not load image at ${input.path}")
      return
    }
    val ctx = MatrixRustNative.appContext ?: run {
      promise.reject("MATRIX_RUST_NO_CONTEXT", "no app context")
      return
    }

    // Floors the target side at 64 px and clamps quality to 0.1–1.0, so quality 0.85 becomes JPEG
    // quality 85.
    val maxDim = max(64, maxDimension.toInt())
    val q = min(max(quality, 0.1), 1.0)

    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(input.path, bounds)
    val srcW = bounds.outWidth
    val srcH = bounds.outHeight
    if (srcW <= 0 || srcH <= 0) {
      promise.reject("MATRIX_RUST_COMPRESS_LOAD_FAILED", "could not load image at ${input.path}")
      return
    }

    // Power-of-two subsampling until both sides fit within maxDim
    var sample = 1
    // Example: 4000x3000 with maxDim 1280 tries 2 (2000 still too wide), then 4, which gives
    // 1000x750.
    while (srcW / sample > maxDim || srcH / sample > maxDim) sample *= 2
    val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
    decoded = BitmapFactory.decodeFile(input.path, decodeOpts)
    if (decoded == null) {
      promise.reject("MATRIX_RUST_COMPRESS_LOAD_FAILED", "could not decode image at ${input.path}")
      return
    }
    val decodedW = decoded.width
    val decodedH = decoded.height
    val decodedBytes = decoded.allocationByteCount.toLong()

    // Capping at 1.0 means images are never upscaled; a 1000x750 decode with maxDim 1280 keeps
    // scale 1.0.
    val scale = min(1.0, min(maxDim.toDouble() / decoded.width, maxDim.toDouble() / decoded.height))
    val m = exifMatrix(input.path) ?: Matrix()
    // Read before the scale is appended, so the log flag reflects only the orientation transform.
    val hadExif = !m.isIdentity
    if (scale < 1.0) m.postScale(scale.toFloat(), scale.toFloat())
    if (!m.isIdentity) {
      val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
      // createBitmap may return the source itself, and recycling it then would destroy the bitmap
      // being kept.
      if (out !== decoded) {
        decoded.recycle()
        decoded = out
      }
    }

    val dir = File(ctx.cacheDir, "workmsg-compress")
    if (!dir.exists()) dir.mkdirs()
    // A random name keeps concurrent calls from overwriting each other's output.
    val outFile = File(dir, "img-${java.util.UUID.randomUUID()}.jpg")

    val ok: Boolean
    FileOutputStream(outFile).use { fos ->
      ok = decoded.compress(Bitmap.CompressFormat.JPEG, Math.round(100 * q).toInt(), fos)
    }
    if (!ok) {
      promise.reject("MATRIX_RUST_COMPRESS_ENCODE_FAILED", "Bitmap.compress returned false")
      return
    }

    val size = outFile.length()
    Log.i("MatrixRustNative",
      "compressImage ${srcW}x${srcH} → ${decoded.width}x${decoded.height} q=$q " +
        "sample=$sample decoded=${decodedW}x${decodedH} " +
        "heap=${String.format("%.1f", decodedBytes / (1024.0 * 1024.0))}MiB " +
        "exif=$hadExif → $size bytes")

    val result = Arguments.createMap().apply {
      putString("path", outFile.path)
      putDouble("size", size.toDouble())
      putDouble("width", decoded.width.toDouble())
      putDouble("height", decoded.height.toDouble())
    }
    promise.resolve(result)
  } catch (t: Throwable) {
    Log.w("MatrixRustNative", "compressImage failed: $t")
    promise.reject("MATRIX_RUST_COMPRESS_WRITE_FAILED", "could not write: ${t.message}", t)
  } finally {
    // Recycles whichever bitmap decoded points to after the swap; errors from it are swallowed so
    // cleanup never replaces the promise outcome.
    try { decoded?.recycle() } catch (_: Throwable) {}
  }
}
