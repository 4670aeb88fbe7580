/*
 * Converts a list of SimplePushRule to and from a buffer: an Int element count, then every rule in
 * order through FfiConverterTypeSimplePushRule.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeSimplePushRule: FfiConverterRustBuffer<List<SimplePushRule>> {
    override fun allocationSize(value: List<SimplePushRule>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeSimplePushRule.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SimplePushRule>, buf: ByteBuffer) {
        // The count goes first so that read knows how many rules to decode; an empty list writes
        // only this 4-byte Int.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeSimplePushRule.write(it, buf)
        }
    }

    override fun read(buf: ByteBuffer): List<SimplePushRule> {
        val len = buf.getInt()
        return List<SimplePushRule>(len) {
            FfiConverterTypeSimplePushRule.read(buf)
        }
    }
}
