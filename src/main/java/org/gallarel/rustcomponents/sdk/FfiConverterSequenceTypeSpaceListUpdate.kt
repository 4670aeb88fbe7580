/*
 * Converts a list of SpaceListUpdate to and from a buffer laid out as an Int count followed by the
 * elements, each handled by FfiConverterTypeSpaceListUpdate.
 */
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeSpaceListUpdate: FfiConverterRustBuffer<List<SpaceListUpdate>> {
    override fun allocationSize(value: List<SpaceListUpdate>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeSpaceListUpdate.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SpaceListUpdate>, buf: ByteBuffer) {
        // putInt takes 4 bytes, matching the 4UL counted in allocationSize; an empty list writes
        // nothing after it.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeSpaceListUpdate.write(it, buf)
        }
    }

    override fun read(buf: ByteBuffer): List<SpaceListUpdate> {
        val len = buf.getInt()
        return List<SpaceListUpdate>(len) {
            FfiConverterTypeSpaceListUpdate.read(buf)
        }
    }
}
