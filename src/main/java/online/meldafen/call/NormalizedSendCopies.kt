package online.meldafen.call

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID

/** Keeps locally normalized copies of media for upload under the cache dir and purges
 *  stale, unclaimed ones. */
internal object NormalizedSendCopies {
    const val DIR = "workmsg-upload/normalized"

    private val lock = Any()
    private val claimed = HashSet<String>()

    private val UUID_NAME =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    fun root(ctx: Context): File = File(ctx.cacheDir, DIR)

    /** Creates `{DIR}/<uuid>/` and returns `img-<uuid>.png` inside it. */
    fun newCopyFile(ctx: Context): File {
        val id = UUID.randomUUID().toString()
        val dir = File(root(ctx), id)
        // mkdirs returns false for an existing dir, so a UUID collision fails instead of sharing a
        // directory.
        if (!dir.mkdirs()) throw IOException("could not create ${dir.path}")
        return File(dir, "img-$id.png")
    }

    /** Fail-closed revalidation: the file must be `<root>/<uuid-dir>/img-<same-uuid>.png`
     *  under the discovered root, after canonical/symlink resolution. */
    fun ownedCopy(file: File, ctx: Context): File? = try {
        // Canonicalizing first resolves symlinks and .. so the checks below apply to the real
        // location.
        val canFile = file.canonicalFile
        val parent = canFile.parentFile
        val canRoot = root(ctx).canonicalFile
        // The file must sit exactly two levels below the root, named after its own UUID directory.
        if (parent != null &&
            parent.parentFile == canRoot &&
            UUID_NAME.matches(parent.name) &&
            canFile.name == "img-${parent.name}.png"
        ) canFile else null
    } catch (_: Throwable) {
        // Any I/O or security error rejects the file.
        null
    }

    /** Marks [temp] as in use; [purge] skips claimed paths until [release]. */
    fun claim(temp: File) {
        val key = canonicalOrAbsolute(temp)
        synchronized(lock) { claimed.add(key) }
    }

    fun release(temp: File) {
        val key = canonicalOrAbsolute(temp)
        synchronized(lock) {
            claimed.remove(key)
            // Removes both keys, since the key recorded at claim may differ from temp.path.
            claimed.remove(temp.path)
        }
    }

    /** Deletes stale, unclaimed entries under the normalized root and UUID-named dirs under
     *  `workmsg-upload`. Symlinked roots and unreadable state count as failures. */
    fun purge(ctx: Context, cutoffMs: Long, nowMs: Long): PurgeResult {
        val uploadRoot = File(ctx.cacheDir, "workmsg-upload")
        // A symlinked upload root counts as one failure and nothing is deleted.
        if (isSymlink(uploadRoot)) return PurgeResult(0, 1)
        val rootResult = purgeUnder(root(ctx), cutoffMs, nowMs, onlyUuidDirs = false)
        // The normalized dir is never swept here, because its name is not a UUID.
        val sweep = purgeUnder(uploadRoot, cutoffMs, nowMs, onlyUuidDirs = true)
        return PurgeResult(rootResult.removed + sweep.removed, rootResult.failed + sweep.failed)
    }

    private fun purgeUnder(
        root: File,
        cutoffMs: Long,
        nowMs: Long,
        onlyUuidDirs: Boolean,
    ): PurgeResult {
        if (isSymlink(root)) return PurgeResult(0, 1)
        if (!root.isDirectory) {
            return if (root.exists()) PurgeResult(0, 1) else PurgeResult(0, 0)
        }
        val rootCanon = try {
            root.canonicalFile
        } catch (_: Throwable) {
            return PurgeResult(0, 1)
        }
        val children = rootCanon.listFiles() ?: return PurgeResult(0, 1)
        // Clamping to now keeps a future cutoff from making fresh entries stale.
        val cutoff = minOf(cutoffMs, nowMs)
        var removed = 0
        var failed = 0
        for (dir in children) {
            if (onlyUuidDirs && !UUID_NAME.matches(dir.name)) continue
            // The claim check and the delete share the lock, so a claim cannot land between them.
            synchronized(lock) {
                val beneath = dir.path + File.separator
                // Children come from the canonical root, matching canonical claim keys; a claim on
                // the dir or anything beneath protects it.
                if (claimed.any { it == dir.path || it.startsWith(beneath) }) return@synchronized
                when (dir.staleBefore(cutoff)) {
                    true -> if (deleteWithoutFollowingLinks(dir)) removed++ else failed++
                    false -> Unit
                    null -> failed++
                }
            }
        }
        return PurgeResult(removed, failed)
    }

    /** true = old enough; false = protected; null = fail closed. */
    private fun File.staleBefore(limit: Long): Boolean? {
        // Only the entry and its direct children are checked, not deeper levels.
        val times = ArrayList<Long>(2)
        times.add(lastModified())
        // A symlinked directory's target contents never affect staleness.
        if (!isSymlink(this) && isDirectory) {
            val children = listFiles() ?: return null
            for (child in children) {
                times.add(child.lastModified())
            }
        }
        // An mtime of 0 keeps the entry; e.g. with limit 1000, times 500 and 900 are stale, 0 or
        // 1000 are not.
        return times.all { it in 1L until limit }
    }

    class PurgeResult(val removed: Int, val failed: Int)
}
