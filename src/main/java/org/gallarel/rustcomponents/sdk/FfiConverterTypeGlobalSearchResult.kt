/*
 * Serializes a GlobalSearchResult as its roomId string followed by its RoomSearchResult, with each
 * field handled by its own converter.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeGlobalSearchResult : FfiConverterRustBuffer<GlobalSearchResult> {
    override fun read(buf: ByteBuffer): GlobalSearchResult {
        // Fields must be read in the same order write emits them, or the buffer is misread.
        return GlobalSearchResult(
            roomId = FfiConverterString.read(buf),
            result = FfiConverterTypeRoomSearchResult.read(buf),
        )
    }

    /**
     * The size is the sum of both field encodings, with no extra header.
     */
    override fun allocationSize(value: GlobalSearchResult) =
        (
            FfiConverterString.allocationSize(value.`roomId`) +
                FfiConverterTypeRoomSearchResult.allocationSize(value.`result`)
        )

    override fun write(
        value: GlobalSearchResult,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.`roomId`, buf)
        FfiConverterTypeRoomSearchResult.write(value.`result`, buf)
    }
}
