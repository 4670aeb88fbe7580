/*
 * Carries an optional Map<TimelineEventType, Long> as one tag byte, 0 for null or 1 followed by
 * the map in the layout of FfiConverterMapTypeTimelineEventTypeLong.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterOptionalMapTypeTimelineEventTypeLong : FfiConverterRustBuffer<Map<TimelineEventType, Long>?> {
    override fun read(buf: ByteBuffer): Map<TimelineEventType, Long>? = if (buf.get().toInt() == 0) null else FfiConverterMapTypeTimelineEventTypeLong.read(buf)

    override fun allocationSize(value: Map<TimelineEventType, Long>?): ULong = if (value == null) {
        1UL
    } else {
        // For an empty map this is 1 tag byte plus 4 count bytes, so 5 bytes.
        1UL + FfiConverterMapTypeTimelineEventTypeLong.allocationSize(value)
    }

    override fun write(
        value: Map<TimelineEventType, Long>?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterMapTypeTimelineEventTypeLong.write(value, buf)
        }
    }
}
