/*
 * Converts lists of GlobalSearchResult to bytes and back, writing a 4-byte count before the
 * results in list order. Each result is delegated to FfiConverterTypeGlobalSearchResult, and read
 * rebuilds the list in that same order.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeGlobalSearchResult: FfiConverterRustBuffer<List<GlobalSearchResult>> {
    override fun read(buf: ByteBuffer): List<GlobalSearchResult> {
        val len = buf.getInt()
        return List<GlobalSearchResult>(len) {
            FfiConverterTypeGlobalSearchResult.read(buf)
        }
    }

    override fun allocationSize(value: List<GlobalSearchResult>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeGlobalSearchResult.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<GlobalSearchResult>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // Results are written in iteration order, so the list that read rebuilds keeps the
        // original ordering.
        value.forEach {
            FfiConverterTypeGlobalSearchResult.write(it, buf)
        }
    }
}
