/*
 * Encodes and decodes a list of SpaceFilterUpdate as an Int count then each update in list order,
 * with every element handled by FfiConverterTypeSpaceFilterUpdate.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeSpaceFilterUpdate: FfiConverterRustBuffer<List<SpaceFilterUpdate>> {
    override fun allocationSize(value: List<SpaceFilterUpdate>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeSpaceFilterUpdate.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SpaceFilterUpdate>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeSpaceFilterUpdate.write(it, buf)
        }
    }

    override fun read(buf: ByteBuffer): List<SpaceFilterUpdate> {
        val len = buf.getInt()
        // A negative count read from the buffer makes List throw IllegalArgumentException before
        // any element is decoded.
        return List<SpaceFilterUpdate>(len) {
            FfiConverterTypeSpaceFilterUpdate.read(buf)
        }
    }
}
