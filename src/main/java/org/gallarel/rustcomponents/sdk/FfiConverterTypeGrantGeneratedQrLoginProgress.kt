package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeGrantGeneratedQrLoginProgress : FfiConverterRustBuffer<GrantGeneratedQrLoginProgress> {
    /**
     * Tags 1 to 6 map to Starting, QrReady, QrScanned, WaitingForAuth, SyncingSecrets and Done.
     * Write must use the same numbers.
     */
    override fun read(buf: ByteBuffer): GrantGeneratedQrLoginProgress =
        when (buf.getInt()) {
            // Starting, SyncingSecrets and Done carry no payload, so only the 4-byte tag is
            // consumed for them.
            1 -> GrantGeneratedQrLoginProgress.Starting

            2 -> GrantGeneratedQrLoginProgress.QrReady(
                FfiConverterTypeQrCodeData.read(buf),
            )

            3 -> GrantGeneratedQrLoginProgress.QrScanned(
                FfiConverterTypeCheckCodeSender.read(buf),
            )

            4 -> GrantGeneratedQrLoginProgress.WaitingForAuth(
                FfiConverterString.read(buf),
            )

            5 -> GrantGeneratedQrLoginProgress.SyncingSecrets
            6 -> GrantGeneratedQrLoginProgress.Done
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }

    /**
     * Variants without a payload take exactly 4 bytes, and the others add their field's size. For
     * example, a verificationUri needing 20 bytes makes WaitingForAuth 24.
     */
    override fun allocationSize(value: GrantGeneratedQrLoginProgress) =
        when (value) {
            is GrantGeneratedQrLoginProgress.Starting -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL

                    )
            }
            is GrantGeneratedQrLoginProgress.QrReady -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterTypeQrCodeData.allocationSize(value.`qrCode`)
                    )
            }
            is GrantGeneratedQrLoginProgress.QrScanned -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterTypeCheckCodeSender.allocationSize(value.`checkCodeSender`)
                    )
            }
            is GrantGeneratedQrLoginProgress.WaitingForAuth -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL +
                        FfiConverterString.allocationSize(value.`verificationUri`)
                    )
            }
            is GrantGeneratedQrLoginProgress.SyncingSecrets -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL

                    )
            }
            is GrantGeneratedQrLoginProgress.Done -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL

                    )
            }
        }

    override fun write(
        value: GrantGeneratedQrLoginProgress,
        buf: ByteBuffer,
    ) {
        // Each branch writes the tag first and then its payload, the order read expects.
        when (value) {
            is GrantGeneratedQrLoginProgress.Starting -> {
                buf.putInt(1)
                // Nothing follows the tag for this variant.
                Unit
            }
            is GrantGeneratedQrLoginProgress.QrReady -> {
                buf.putInt(2)
                FfiConverterTypeQrCodeData.write(value.`qrCode`, buf)
            }
            is GrantGeneratedQrLoginProgress.QrScanned -> {
                buf.putInt(3)
                FfiConverterTypeCheckCodeSender.write(value.`checkCodeSender`, buf)
            }
            is GrantGeneratedQrLoginProgress.WaitingForAuth -> {
                buf.putInt(4)
                FfiConverterString.write(value.`verificationUri`, buf)
            }
            is GrantGeneratedQrLoginProgress.SyncingSecrets -> {
                buf.putInt(5)
                Unit
            }
            is GrantGeneratedQrLoginProgress.Done -> {
                buf.putInt(6)
                Unit
            }
        }
    }
}
