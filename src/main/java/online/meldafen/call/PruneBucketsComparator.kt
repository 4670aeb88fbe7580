package online.meldafen.call

import java.io.File

/** Сортирует файлы по времени изменения: от новых к старым. */
internal class PruneBucketsComparator : Comparator<File> {
    /**
     * The arguments are swapped so newer timestamps sort first. lastModified() returns 0 for a
     * missing file, so such files sort last.
     */
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
