/*
 * Carries an optional List<RoomSearchResult> as a tag byte, 0 for null or 1 for present, followed
 * by the list from FfiConverterSequenceTypeRoomSearchResult.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterOptionalSequenceTypeRoomSearchResult : FfiConverterRustBuffer<List<RoomSearchResult>?> {
    /**
     * The tag byte is consumed even for null, so the next field starts right after it.
     */
    override fun read(buf: ByteBuffer): List<RoomSearchResult>? = if (buf.get().toInt() == 0) null else FfiConverterSequenceTypeRoomSearchResult.read(buf)

    override fun allocationSize(value: List<RoomSearchResult>?): ULong = if (value == null) {
        1UL
    } else {
        1UL + FfiConverterSequenceTypeRoomSearchResult.allocationSize(value)
    }

    override fun write(
        value: List<RoomSearchResult>?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterSequenceTypeRoomSearchResult.write(value, buf)
        }
    }
}
