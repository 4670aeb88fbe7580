/*
 * Serializes lists of FilterTimelineEventType to a byte buffer as a 4-byte count followed by each
 * element, and parses them back the same way. FfiConverterTypeFilterTimelineEventType does the
 * per-element work.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeFilterTimelineEventType: FfiConverterRustBuffer<List<FilterTimelineEventType>> {
    override fun read(buf: ByteBuffer): List<FilterTimelineEventType> {
        val len = buf.getInt()
        return List<FilterTimelineEventType>(len) {
            FfiConverterTypeFilterTimelineEventType.read(buf)
        }
    }

    override fun allocationSize(value: List<FilterTimelineEventType>): ULong {
        val sizeForLength = 4UL
        // For example, two elements of 5 and 7 bytes give 4 + 12 = 16 bytes.
        val sizeForItems = value.map { FfiConverterTypeFilterTimelineEventType.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FilterTimelineEventType>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeFilterTimelineEventType.write(it, buf)
        }
    }
}
