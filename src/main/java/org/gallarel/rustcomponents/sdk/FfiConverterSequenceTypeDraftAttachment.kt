/*
 * Turns a List<DraftAttachment> into bytes and back: a 4-byte element count, then each element in
 * list order. Every element is handled by FfiConverterTypeDraftAttachment.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeDraftAttachment: FfiConverterRustBuffer<List<DraftAttachment>> {
    override fun read(buf: ByteBuffer): List<DraftAttachment> {
        val len = buf.getInt()
        return List<DraftAttachment>(len) {
            FfiConverterTypeDraftAttachment.read(buf)
        }
    }

    override fun allocationSize(value: List<DraftAttachment>): ULong {
        val sizeForLength = 4UL
        // Each element's size is added up, so an empty list needs only the 4 count bytes.
        val sizeForItems = value.map { FfiConverterTypeDraftAttachment.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<DraftAttachment>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeDraftAttachment.write(it, buf)
        }
    }
}
