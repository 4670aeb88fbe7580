/*
 * Encodes and decodes lists of FilterTimelineEventCondition as a 4-byte count followed by the
 * elements in order. read, write and allocationSize have to agree on this layout, or bytes written
 * here will not read back as the same list.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeFilterTimelineEventCondition: FfiConverterRustBuffer<List<FilterTimelineEventCondition>> {
    override fun read(buf: ByteBuffer): List<FilterTimelineEventCondition> {
        // If the count read here is negative, building the List throws.
        val len = buf.getInt()
        return List<FilterTimelineEventCondition>(len) {
            FfiConverterTypeFilterTimelineEventCondition.read(buf)
        }
    }

    override fun allocationSize(value: List<FilterTimelineEventCondition>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFilterTimelineEventCondition.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FilterTimelineEventCondition>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeFilterTimelineEventCondition.write(it, buf)
        }
    }
}
