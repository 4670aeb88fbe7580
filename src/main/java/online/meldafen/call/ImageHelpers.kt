package online.meldafen.call

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import java.nio.ByteBuffer

/** A failure of normalizeImageForSend that carries its reject code. */
internal class NormalizeImageError(val code: String, message: String) : Exception(message)

private val PNG_SIGNATURE = byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)

/** The IHDR of a PNG file head (signature, then the IHDR chunk), or null when the head is not a PNG's. */
internal fun pngIhdr(head: ByteArray): PngIhdr? {
  if (head.size < 26 || !head.copyOf(8).contentEquals(PNG_SIGNATURE)) return null
  if (String(head, 12, 4, Charsets.US_ASCII) != "IHDR") return null
  fun u32(at: Int) = ByteBuffer.wrap(head, at, 4).int.toLong() and 0xffffffffL
  return PngIhdr(u32(16), u32(20), head[24].toInt() and 0xff, head[25].toInt() and 0xff)
}

/** 16 bits per sample is what senders cannot take; 8-bit and palette PNGs go as they are. */
internal fun pngNeedsEightBitRecode(ihdr: PngIhdr): Boolean = ihdr.bitDepth == 16

private fun exifOrientation(path: String): Int = try {
  ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
} catch (_: Throwable) {
  ExifInterface.ORIENTATION_NORMAL
}

/** True when the image's EXIF orientation turns or flips it. */
internal fun exifRotatesImage(path: String): Boolean =
  exifOrientation(path).let { it != ExifInterface.ORIENTATION_NORMAL && it != ExifInterface.ORIENTATION_UNDEFINED }

/** The matrix that applies the image's EXIF orientation, or null when it needs none. */
internal fun exifMatrix(path: String): Matrix? {
  val m = Matrix()
  when (exifOrientation(path)) {
    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
    ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
    ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
    ExifInterface.ORIENTATION_TRANSPOSE -> { m.setRotate(90f); m.postScale(-1f, 1f) }
    ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
    ExifInterface.ORIENTATION_TRANSVERSE -> { m.setRotate(-90f); m.postScale(-1f, 1f) }
    ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
    else -> return null
  }
  return m
}

/** True when [b] is in sRGB; before API 26 bitmaps carry no colour space and count as sRGB. */
internal fun isSrgbBitmap(b: Bitmap): Boolean =
  Build.VERSION.SDK_INT < Build.VERSION_CODES.O || b.colorSpace == ColorSpace.get(ColorSpace.Named.SRGB)
