/*
 * Encodes each SearchRoomFilter as a 4-byte integer equal to its ordinal plus one, and decodes it
 * back the same way.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterTypeSearchRoomFilter: FfiConverterRustBuffer<SearchRoomFilter> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 1 gives the first constant, while 0 or a tag past the last constant throws,
        // caught below.
        SearchRoomFilter.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: SearchRoomFilter) = 4UL

    override fun write(value: SearchRoomFilter, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
