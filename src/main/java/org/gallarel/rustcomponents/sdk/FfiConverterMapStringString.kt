/*
 * Encodes a Map<String, String> as a 4-byte entry count followed by alternating key and value
 * strings. It reads them back in that order and sizes them by the same layout that write produces.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterMapStringString : FfiConverterRustBuffer<Map<String, String>> {
    override fun read(buf: ByteBuffer): Map<String, String> {
        val len = buf.getInt()
        return buildMap<String, String>(len) {
            for (i in 0 until len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterString.read(buf)
                this[k] = v
            }
        }
    }

    /**
     * The 4 bytes cover the count written by putInt, so an empty map needs exactly 4 bytes.
     */
    override fun allocationSize(value: Map<String, String>): ULong = 4uL +
        value.entries.sumOf { (k, v) ->
            FfiConverterString.allocationSize(k) + FfiConverterString.allocationSize(v)
        }

    override fun write(
        value: Map<String, String>,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterString.write(v, buf)
        }
    }
}
