/*
 * Maps List<GalleryItemType> to and from a buffer holding a 4-byte count followed by the encoded
 * items, delegating each item to FfiConverterTypeGalleryItemType.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeGalleryItemType: FfiConverterRustBuffer<List<GalleryItemType>> {
    override fun read(buf: ByteBuffer): List<GalleryItemType> {
        val len = buf.getInt()
        return List<GalleryItemType>(len) {
            FfiConverterTypeGalleryItemType.read(buf)
        }
    }

    override fun allocationSize(value: List<GalleryItemType>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeGalleryItemType.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    /**
     * The buffer must have at least allocationSize(value) bytes left. The count goes first because
     * read uses it to decide how many items to decode.
     */
    override fun write(value: List<GalleryItemType>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeGalleryItemType.write(it, buf)
        }
    }
}
