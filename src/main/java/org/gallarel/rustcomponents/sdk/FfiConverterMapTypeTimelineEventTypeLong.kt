/*
 * Encodes a Map<TimelineEventType, Long> as a 4-byte count, then each key and its long value, with
 * keys handled by the TimelineEventType converter. read, write and allocationSize all follow this
 * one layout, so changing one means changing all three.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterMapTypeTimelineEventTypeLong : FfiConverterRustBuffer<Map<TimelineEventType, Long>> {
    override fun read(buf: ByteBuffer): Map<TimelineEventType, Long> {
        val len = buf.getInt()
        return buildMap<TimelineEventType, Long>(len) {
            for (i in 0 until len) {
                val k = FfiConverterTypeTimelineEventType.read(buf)
                val v = FfiConverterLong.read(buf)
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<TimelineEventType, Long>): ULong = 4uL +
        value.entries.sumOf { (k, v) ->
            FfiConverterTypeTimelineEventType.allocationSize(k) + FfiConverterLong.allocationSize(v)
        }

    override fun write(
        value: Map<TimelineEventType, Long>,
        buf: ByteBuffer,
    ) {
        // The count is value.size, which tells read's loop how many pairs follow.
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterTypeTimelineEventType.write(k, buf)
            FfiConverterLong.write(v, buf)
        }
    }
}
