/*
 * Encodes a Map<String, Long> into a byte buffer as a 4-byte entry count, followed by each key and
 * then its value, and decodes it back in that same order.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterMapStringLong : FfiConverterRustBuffer<Map<String, Long>> {
    override fun read(buf: ByteBuffer): Map<String, Long> {
        val len = buf.getInt()
        return buildMap<String, Long>(len) {
            for (i in 0 until len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterLong.read(buf)
                // A key that repeats in the buffer overwrites its earlier value, so the map can
                // end up with fewer than len entries.
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<String, Long>): ULong = 4uL +
        value.entries.sumOf { (k, v) ->
            FfiConverterString.allocationSize(k) + FfiConverterLong.allocationSize(v)
        }

    override fun write(
        value: Map<String, Long>,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterLong.write(v, buf)
        }
    }
}
