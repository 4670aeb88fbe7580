package online.meldafen.call

import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

/** The file a JS path names: a plain path or a `file://` URI (percent-escapes decoded). */
internal fun localFile(path: String): File =
  if (path.startsWith("file:")) File(Uri.parse(path).path ?: "") else File(path)

/** True for an absolute path or a `file:` URI; content URIs and the like are not local files. */
internal fun isLocalFilePath(path: String): Boolean = path.startsWith("/") || path.startsWith("file:")

/** Up to the first [n] bytes of [file] (fewer when the file is shorter); throws when it cannot be read. */
internal fun readFileHead(file: File, n: Int): ByteArray = FileInputStream(file).use { input ->
  val buf = ByteArray(n)
  var got = 0
  while (got < n) {
    val read = input.read(buf, got, n - got)
    if (read < 0) break
    got += read
  }
  buf.copyOf(got)
}

/** True when [f] is a symbolic link; when this cannot be told it answers true, so callers fail closed. */
internal fun isSymlink(f: File): Boolean = try {
  // The same name under the parent's canonical path resolves differently only when f itself is a link.
  val parent = f.absoluteFile.parentFile?.canonicalFile
  val inParent = if (parent == null) f.absoluteFile else File(parent, f.name)
  inParent.canonicalFile != inParent.absoluteFile
} catch (_: IOException) {
  true
}

/** Canonical path of [f], or its absolute path when it cannot be resolved. */
internal fun canonicalOrAbsolute(f: File): String = try {
  f.canonicalPath
} catch (_: IOException) {
  f.absolutePath
}

/** Deletes [f] and, for a real directory, everything beneath it; links are deleted, never followed.
 *  True when all of it is gone. */
internal fun deleteWithoutFollowingLinks(f: File): Boolean {
  var ok = true
  if (!isSymlink(f) && f.isDirectory) {
    val children = f.listFiles() ?: return false
    for (child in children) if (!deleteWithoutFollowingLinks(child)) ok = false
  }
  return f.delete() && ok
}

/** Lowercase hex SHA-1 of the UTF-8 bytes of [s]. */
internal fun sha1Hex(s: String): String =
  MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("", transform = ByteHexFormatter)

/** A single safe file name from [fileName], else from [fallback]: no path part and none of the
 *  characters file systems reject; "file" when nothing usable is left. */
internal fun previewFileName(fileName: String?, fallback: String): String {
  fun clean(s: String?) = s?.substringAfterLast('/')?.replace(Regex("[\\x00-\\x1f\\\\:*?\"<>|]"), "_")?.trim()
    ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
  return clean(fileName) ?: clean(fallback) ?: "file"
}

/**
 * Deletes the buckets (entries of [root]) past the newest [keep], except [exclude] and those modified
 * less than [minAgeMs] ago; returns how many were removed.
 */
internal fun MatrixRustNative.pruneBuckets(root: File, keep: Int, exclude: File? = null, minAgeMs: Long = 0L): Int {
  val now = System.currentTimeMillis()
  var removed = 0
  val buckets = root.listFiles() ?: return 0
  for (bucket in buckets.sortedWith(PruneBucketsComparator()).drop(keep)) {
    if (bucket == exclude || now - bucket.lastModified() < minAgeMs) continue
    if (deleteWithoutFollowingLinks(bucket)) removed++
  }
  return removed
}

/** The usual file extension of [mimeType] ("jpg" for image/jpeg); "bin" when it has none. */
internal fun guessExtension(mimeType: String): String =
  MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.lowercase()) ?: "bin"
