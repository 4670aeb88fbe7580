/*
 * Writes and reads a list of SessionVerificationEmoji as a 4-byte count prefix and then the
 * elements, each encoded by FfiConverterTypeSessionVerificationEmoji, so allocationSize must agree
 * with what write puts in the buffer.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeSessionVerificationEmoji: FfiConverterRustBuffer<List<SessionVerificationEmoji>> {
    override fun allocationSize(value: List<SessionVerificationEmoji>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeSessionVerificationEmoji.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SessionVerificationEmoji>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeSessionVerificationEmoji.write(it, buf)
        }
    }

    override fun read(buf: ByteBuffer): List<SessionVerificationEmoji> {
        // This count fixes how many elements follow, and each element read advances the buffer
        // position for the next one.
        val len = buf.getInt()
        return List<SessionVerificationEmoji>(len) {
            FfiConverterTypeSessionVerificationEmoji.read(buf)
        }
    }
}
