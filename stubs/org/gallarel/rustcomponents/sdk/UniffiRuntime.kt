// Stand-in for the runtime part of the Rust SDK's generated Kotlin bindings: the converter interfaces,
// the primitive converters, the handle marker and the library lookup that the vendored FfiConverter*
// files and IntegrityCheckingUniffiLib call. Values travel in a java.nio.ByteBuffer in its default
// (big-endian) order; every allocationSize is the exact number of bytes write() puts.
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)
}

/** A converter whose values cross as a whole buffer: lower() writes one, lift() reads it to its end. */
interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, ByteBuffer> {
    override fun lift(value: ByteBuffer): KotlinType {
        val v = read(value)
        if (value.hasRemaining()) throw RuntimeException("${value.remaining()} bytes left in the buffer after reading a value")
        return v
    }

    override fun lower(value: KotlinType): ByteBuffer {
        val buf = ByteBuffer.allocate(allocationSize(value).toInt())
        write(value, buf)
        buf.flip()
        return buf
    }
}

/** A string as a 4-byte length followed by its UTF-8 bytes. */
object FfiConverterString : FfiConverterRustBuffer<String> {
    override fun read(buf: ByteBuffer): String {
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes.toString(Charsets.UTF_8)
    }

    override fun allocationSize(value: String): ULong = 4UL + value.toByteArray(Charsets.UTF_8).size.toULong()

    override fun write(value: String, buf: ByteBuffer) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        buf.putInt(bytes.size)
        buf.put(bytes)
    }
}

object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long): Long = value
    override fun lower(value: Long): Long = value
    override fun read(buf: ByteBuffer): Long = buf.getLong()
    override fun allocationSize(value: Long): ULong = 8UL
    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}

object FfiConverterUByte : FfiConverter<UByte, Byte> {
    override fun lift(value: Byte): UByte = value.toUByte()
    override fun lower(value: UByte): Byte = value.toByte()
    override fun read(buf: ByteBuffer): UByte = buf.get().toUByte()
    override fun allocationSize(value: UByte): ULong = 1UL
    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}

/** A duration as 8 bytes of seconds and 4 bytes of nanoseconds within the second. */
object FfiConverterDuration : FfiConverterRustBuffer<java.time.Duration> {
    override fun read(buf: ByteBuffer): java.time.Duration {
        val seconds = buf.getLong()
        val nanos = buf.getInt()
        if (nanos !in 0..999_999_999) throw RuntimeException("invalid duration nanos $nanos")
        return java.time.Duration.ofSeconds(seconds, nanos.toLong())
    }

    override fun allocationSize(value: java.time.Duration): ULong = 12UL

    override fun write(value: java.time.Duration, buf: ByteBuffer) {
        buf.putLong(value.seconds)
        buf.putInt(value.nano)
    }
}

/** Marks the constructor that wraps a handle received from the library. */
object UniffiWithHandle

/** The library JNA loads for a component: `matrix_sdk_ffi` is found as libmatrix_sdk_ffi.so. */
fun findLibraryName(componentName: String): String = componentName

/** The contract version this stand-in's bindings declare: the stand-in's own number, taken from no real library. */
private const val BINDINGS_CONTRACT_VERSION = 1

/** Fails when the loaded library reports another contract version than these bindings declare. */
fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    val reported = lib.ffi_matrix_sdk_ffi_uniffi_contract_version()
    if (reported != BINDINGS_CONTRACT_VERSION) {
        throw RuntimeException("contract version mismatch: bindings $BINDINGS_CONTRACT_VERSION, library $reported")
    }
}
