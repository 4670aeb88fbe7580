package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

/**
 * Encodes the value as an Int variant tag (1 = MessageLike, 2 = State) followed by that variant's
 * payload. Read, write and allocationSize must agree on these numbers.
 */
public object FfiConverterTypeFilterTimelineEventType : FfiConverterRustBuffer<FilterTimelineEventType> {
    override fun read(buf: ByteBuffer): FilterTimelineEventType =
        when (buf.getInt()) {
            1 -> FilterTimelineEventType.MessageLike(
                FfiConverterTypeMessageLikeEventType.read(buf),
            )

            2 -> FilterTimelineEventType.State(
                FfiConverterTypeStateEventType.read(buf),
            )

            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }

    /**
     * The size is 4 bytes for the tag plus the payload size. For example, a 10-byte payload needs
     * 14.
     */
    override fun allocationSize(value: FilterTimelineEventType) =
        when (value) {
            is FilterTimelineEventType.MessageLike -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterTypeMessageLikeEventType.allocationSize(value.`eventType`)
                    )
            }
            is FilterTimelineEventType.State -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterTypeStateEventType.allocationSize(value.`eventType`)
                    )
            }
        }

    override fun write(
        value: FilterTimelineEventType,
        buf: ByteBuffer,
    ) {
        when (value) {
            is FilterTimelineEventType.MessageLike -> {
                buf.putInt(1)
                FfiConverterTypeMessageLikeEventType.write(value.`eventType`, buf)
            }
            is FilterTimelineEventType.State -> {
                buf.putInt(2)
                FfiConverterTypeStateEventType.write(value.`eventType`, buf)
            }
        }
    }
}
