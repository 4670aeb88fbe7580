/*
 * Converts a GlobalSearchIterator to and from a Long handle, which is passed directly or written
 * into a buffer as eight bytes.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeGlobalSearchIterator : FfiConverter<GlobalSearchIterator, Long> {
    override fun lower(value: GlobalSearchIterator): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): GlobalSearchIterator = GlobalSearchIterator(UniffiWithHandle, value)

    /**
     * Reads the eight bytes that write puts down, then lifts them into an iterator.
     */
    override fun read(buf: ByteBuffer): GlobalSearchIterator = lift(buf.getLong())

    override fun allocationSize(value: GlobalSearchIterator) = 8UL

    override fun write(
        value: GlobalSearchIterator,
        buf: ByteBuffer,
    ) {
        buf.putLong(lower(value))
    }
}
