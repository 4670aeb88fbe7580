/*
 * Wraps the Duration converter to carry an optional Duration with a one-byte tag in front: 0 for
 * null, or 1 followed by the encoded Duration.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterOptionalDuration : FfiConverterRustBuffer<java.time.Duration?> {
    /**
     * Any nonzero tag counts as present, and only 0 gives null.
     */
    override fun read(buf: ByteBuffer): java.time.Duration? = if (buf.get().toInt() == 0) null else FfiConverterDuration.read(buf)

    override fun allocationSize(value: java.time.Duration?): ULong = if (value == null) {
        1UL
    } else {
        1UL + FfiConverterDuration.allocationSize(value)
    }

    override fun write(
        value: java.time.Duration?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterDuration.write(value, buf)
        }
    }
}
