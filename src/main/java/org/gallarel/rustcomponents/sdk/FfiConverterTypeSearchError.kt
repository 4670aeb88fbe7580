package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

/**
 * Converts SearchException to and from a buffer as a 4-byte variant tag followed by that variant's
 * single string field. read, write and allocationSize must stay in step.
 */
public object FfiConverterTypeSearchError: FfiConverterRustBuffer<SearchException> {
    override fun read(buf: ByteBuffer): SearchException {
        
            // Tags start at 1. Any other value, including 0, throws instead of producing a default
            // error.
            return when(buf.getInt()) {
            1 -> SearchException.IndexException(
                FfiConverterString.read(buf),
                )
            2 -> SearchException.EventLoadException(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Example: an IndexException whose string needs N bytes takes 4 + N in total.
     */
    override fun allocationSize(value: SearchException): ULong {
        return when(value) {
            is SearchException.IndexException -> ( 
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.v1)
            )
            is SearchException.EventLoadException -> ( 
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.v1)
            )
        }
    }

    override fun write(value: SearchException, buf: ByteBuffer) {
        when(value) {
            is SearchException.IndexException -> {
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is SearchException.EventLoadException -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }
    }
}
