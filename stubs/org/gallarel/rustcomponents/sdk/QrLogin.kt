// Stand-in for the Rust SDK's QR-code login grant (QrCodeData, GrantLoginWithQrCodeHandler and the
// progress types): a new device shows a QR code naming its homeserver and rendezvous (made by the
// in-memory homeserver's newQrLogin); the logged-in device scans it, reports the secure channel's check
// code, waits until the user approves the login on the server, shares its secrets with the new device
// and is done. Progress goes to the listener as the SDK reports it.
package org.gallarel.rustcomponents.sdk

import kotlinx.coroutines.withTimeoutOrNull
import java.nio.ByteBuffer

class QrCodeDecodeException(message: String? = null) : Exception(message)
class HumanQrGrantLoginException(message: String? = null) : Exception(message)

/** The contents of a login QR code: the homeserver of the new device and its rendezvous id. */
class QrCodeData private constructor(internal val serverUrl: String, internal val rendezvousId: String) {
    companion object {
        private val MAGIC = "MXQR".toByteArray()
        private const val VERSION: Byte = 1

        suspend fun fromBytes(bytes: ByteArray): QrCodeData = decode(bytes)

        internal fun decode(bytes: ByteArray): QrCodeData = try {
            val buf = ByteBuffer.wrap(bytes)
            val magic = ByteArray(MAGIC.size).also { buf.get(it) }
            if (!magic.contentEquals(MAGIC)) throw QrCodeDecodeException("not a login QR code")
            if (buf.get() != VERSION) throw QrCodeDecodeException("unsupported QR code version")
            val data = QrCodeData(FfiConverterString.read(buf), FfiConverterString.read(buf))
            if (buf.hasRemaining()) throw QrCodeDecodeException("trailing bytes in QR code")
            data
        } catch (e: QrCodeDecodeException) {
            throw e
        } catch (e: RuntimeException) {
            throw QrCodeDecodeException("truncated QR code")
        }

        internal fun encode(serverUrl: String, rendezvousId: String): ByteArray {
            val buf = ByteBuffer.allocate(MAGIC.size + 1 + (FfiConverterString.allocationSize(serverUrl) + FfiConverterString.allocationSize(rendezvousId)).toInt())
            buf.put(MAGIC).put(VERSION)
            FfiConverterString.write(serverUrl, buf)
            FfiConverterString.write(rendezvousId, buf)
            return buf.array()
        }
    }

    internal fun toBytes() = encode(serverUrl, rendezvousId)

    suspend fun destroy() {}

    override fun equals(other: Any?) = other is QrCodeData && other.serverUrl == serverUrl && other.rendezvousId == rendezvousId
    override fun hashCode() = rendezvousId.hashCode()
}

/** The code bytes, length-prefixed. */
object FfiConverterTypeQrCodeData : FfiConverterRustBuffer<QrCodeData> {
    override fun read(buf: ByteBuffer): QrCodeData = QrCodeData.decode(ByteArray(buf.getInt()).also { buf.get(it) })
    override fun allocationSize(value: QrCodeData): ULong = 4UL + value.toBytes().size.toULong()
    override fun write(value: QrCodeData, buf: ByteBuffer) {
        val b = value.toBytes()
        buf.putInt(b.size)
        buf.put(b)
    }
}

/** Sends the check code of a rendezvous this device showed as a QR code. */
data class CheckCodeSender(val rendezvousId: String)

object FfiConverterTypeCheckCodeSender : FfiConverterRustBuffer<CheckCodeSender> {
    override fun read(buf: ByteBuffer) = CheckCodeSender(FfiConverterString.read(buf))
    override fun allocationSize(value: CheckCodeSender) = FfiConverterString.allocationSize(value.rendezvousId)
    override fun write(value: CheckCodeSender, buf: ByteBuffer) = FfiConverterString.write(value.rendezvousId, buf)
}

sealed class GrantQrLoginProgress {
    object Starting : GrantQrLoginProgress()
    data class EstablishingSecureChannel(val checkCode: UByte, val checkCodeString: String) : GrantQrLoginProgress()
    data class WaitingForAuth(val verificationUri: String) : GrantQrLoginProgress()
    object SyncingSecrets : GrantQrLoginProgress()
    object Done : GrantQrLoginProgress()
}

sealed class GrantGeneratedQrLoginProgress {
    object Starting : GrantGeneratedQrLoginProgress()
    data class QrReady(val qrCode: QrCodeData) : GrantGeneratedQrLoginProgress()
    data class QrScanned(val checkCodeSender: CheckCodeSender) : GrantGeneratedQrLoginProgress()
    data class WaitingForAuth(val verificationUri: String) : GrantGeneratedQrLoginProgress()
    object SyncingSecrets : GrantGeneratedQrLoginProgress()
    object Done : GrantGeneratedQrLoginProgress()
}

interface GrantQrLoginProgressListener {
    fun onUpdate(progress: GrantQrLoginProgress)
}

class GrantLoginWithQrCodeHandler internal constructor(private val client: Client) {
    private companion object {
        const val AUTH_TIMEOUT_MS = 300_000L
    }

    /** Logs the device of [qrCodeData] in to this user's account once the user approves it. */
    suspend fun scan(qrCodeData: QrCodeData, progressListener: GrantQrLoginProgressListener) {
        progressListener.onUpdate(GrantQrLoginProgress.Starting)
        val server = client.server
        val rdv = client.request { _, _ ->
            if (qrCodeData.serverUrl != server.url) throw HumanQrGrantLoginException("the QR code belongs to another homeserver")
            server.qrLogins[qrCodeData.rendezvousId]?.takeIf { it.grantedDeviceId == null }
                ?: throw HumanQrGrantLoginException("the QR code has expired")
        }
        val check = (rdv.id.hashCode() and 0x7f).toUByte()
        val checkString = "%02d".format(check.toInt() % 100)
        synchronized(client.lock) { rdv.checkCode = checkString }
        progressListener.onUpdate(GrantQrLoginProgress.EstablishingSecureChannel(check, checkString))
        progressListener.onUpdate(GrantQrLoginProgress.WaitingForAuth("${server.url}/oauth/device?code=${rdv.id}"))
        val approved = withTimeoutOrNull(AUTH_TIMEOUT_MS) { rdv.approved.await() }
            ?: throw HumanQrGrantLoginException("the login was not approved in time")
        if (!approved) throw HumanQrGrantLoginException("the other device cancelled the login")
        progressListener.onUpdate(GrantQrLoginProgress.SyncingSecrets)
        client.request { acc, d ->
            val id = InMemoryHomeserver.randomString(10, "ABCDEFGHIJKLMNOPQRSTUVWXYZ")
            acc.devices[id] = Device(id, server.now()).also {
                it.keysPublished = true
                it.signedBy = if (d.hasCrossSigningKeys) acc.identity else 0L
                it.hasCrossSigningKeys = d.hasCrossSigningKeys
                it.backupVersion = d.backupVersion
                it.roomKeys.addAll(d.roomKeys)
            }
            rdv.grantedDeviceId = id
            server.changed()
        }
        progressListener.onUpdate(GrantQrLoginProgress.Done)
    }

    suspend fun destroy() {}
}
