/*
 * Carries an optional List<GlobalSearchResult> behind a one-byte presence tag and hands the list
 * itself to FfiConverterSequenceTypeGlobalSearchResult.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterOptionalSequenceTypeGlobalSearchResult : FfiConverterRustBuffer<List<GlobalSearchResult>?> {
    override fun read(buf: ByteBuffer): List<GlobalSearchResult>? = if (buf.get().toInt() == 0) null else FfiConverterSequenceTypeGlobalSearchResult.read(buf)

    override fun allocationSize(value: List<GlobalSearchResult>?): ULong = if (value == null) {
        1UL
    } else {
        1UL + FfiConverterSequenceTypeGlobalSearchResult.allocationSize(value)
    }

    override fun write(
        value: List<GlobalSearchResult>?,
        buf: ByteBuffer,
    ) {
        if (value == null) {
            buf.put(0)
        } else {
            // The tag is written before the list so that read can check it first and skip decoding
            // when it is 0.
            buf.put(1)
            FfiConverterSequenceTypeGlobalSearchResult.write(value, buf)
        }
    }
}
