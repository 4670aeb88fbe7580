/*
 * Serializes a list of RoomSearchResult as an Int count followed by each element in list order,
 * with FfiConverterTypeRoomSearchResult handling every element, so read expects exactly the layout
 * that write produces.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeRoomSearchResult: FfiConverterRustBuffer<List<RoomSearchResult>> {
    override fun allocationSize(value: List<RoomSearchResult>): ULong {
        val sizeForLength = 4UL
        // For example, three elements of 10 bytes each give 4 + 30 = 34.
        val sizeForItems = value.map { FfiConverterTypeRoomSearchResult.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RoomSearchResult>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeRoomSearchResult.write(it, buf)
        }
    }

    override fun read(buf: ByteBuffer): List<RoomSearchResult> {
        val len = buf.getInt()
        return List<RoomSearchResult>(len) {
            FfiConverterTypeRoomSearchResult.read(buf)
        }
    }
}
