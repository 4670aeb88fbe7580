package online.meldafen.call

import java.io.File

/** Orders files so that -wal and -shm files come before all others. */
class WalShmFirstComparator : Comparator<File> {
    /**
     * There are only two ranks, so a stable sort keeps the input order within each group.
     */
    override fun compare(a: File, b: File): Int = compareValues(
        if (a.name.endsWith("-wal") || a.name.endsWith("-shm")) 0 else 1,
        if (b.name.endsWith("-wal") || b.name.endsWith("-shm")) 0 else 1,
    )
}
