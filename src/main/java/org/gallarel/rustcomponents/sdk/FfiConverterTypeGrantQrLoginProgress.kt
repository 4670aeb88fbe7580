package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeGrantQrLoginProgress : FfiConverterRustBuffer<GrantQrLoginProgress> {
    /**
     * These tags differ from GrantGeneratedQrLoginProgress: here WaitingForAuth is 3,
     * SyncingSecrets 4 and Done 5, so the two converters' numbers must not be mixed.
     */
    override fun read(buf: ByteBuffer): GrantQrLoginProgress =
        when (buf.getInt()) {
            1 -> GrantQrLoginProgress.Starting
            // Reads the checkCode byte first, then checkCodeString. The order must match write.
            2 -> GrantQrLoginProgress.EstablishingSecureChannel(
                FfiConverterUByte.read(buf),
                FfiConverterString.read(buf),
            )

            3 -> GrantQrLoginProgress.WaitingForAuth(
                FfiConverterString.read(buf),
            )

            4 -> GrantQrLoginProgress.SyncingSecrets
            5 -> GrantQrLoginProgress.Done
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }

    /**
     * Sizes follow the tag-plus-fields rule. For example, EstablishingSecureChannel is 4 for the
     * tag, plus the checkCode size, plus the checkCodeString size.
     */
    override fun allocationSize(value: GrantQrLoginProgress) =
        when (value) {
            is GrantQrLoginProgress.Starting -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL

                    )
            }
            is GrantQrLoginProgress.EstablishingSecureChannel -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterUByte.allocationSize(value.`checkCode`) +
                        FfiConverterString.allocationSize(value.`checkCodeString`)
                    )
            }
            is GrantQrLoginProgress.WaitingForAuth -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterString.allocationSize(value.`verificationUri`)
                    )
            }
            is GrantQrLoginProgress.SyncingSecrets -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL

                    )
            }
            is GrantQrLoginProgress.Done -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL

                    )
            }
        }

    override fun write(
        value: GrantQrLoginProgress,
        buf: ByteBuffer,
    ) {
        when (value) {
            is GrantQrLoginProgress.Starting -> {
                buf.putInt(1)
                Unit
            }
            is GrantQrLoginProgress.EstablishingSecureChannel -> {
                buf.putInt(2)
                // checkCode is written before checkCodeString, the order read consumes them.
                FfiConverterUByte.write(value.`checkCode`, buf)
                FfiConverterString.write(value.`checkCodeString`, buf)
            }
            is GrantQrLoginProgress.WaitingForAuth -> {
                buf.putInt(3)
                FfiConverterString.write(value.`verificationUri`, buf)
            }
            is GrantQrLoginProgress.SyncingSecrets -> {
                buf.putInt(4)
                Unit
            }
            is GrantQrLoginProgress.Done -> {
                buf.putInt(5)
                Unit
            }
        }
    }
}
