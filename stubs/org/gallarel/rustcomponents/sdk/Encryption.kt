// Stand-in for the Rust SDK's encryption API (Encryption, UserIdentity, IdentityResetHandle) and its
// session verification (SessionVerificationController): device keys and cross-signing, key backup,
// recovery with a generated recovery key that is later checked, identity reset, and the emoji
// verification of a request from another device of the user. The state lives with the account and its
// devices on the in-memory homeserver; verification callbacks come with the sync, as in the SDK.
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

enum class RecoveryState { UNKNOWN, ENABLED, DISABLED, INCOMPLETE }
enum class VerificationState { UNKNOWN, VERIFIED, UNVERIFIED }
enum class BackupState { UNKNOWN, CREATING, ENABLING, RESUMING, ENABLED, DOWNLOADING, DISABLING }

data class OAuthInfo(val approvalUrl: String)

sealed class CrossSigningResetAuthType {
    data class OAuth(val info: OAuthInfo) : CrossSigningResetAuthType()
    object Uiaa : CrossSigningResetAuthType()
}

/**
 * Extra authentication for an identity reset. The stand-in's resets are approved on the server instead
 * (see [IdentityResetHandle.reset]), so there is none to give.
 */
sealed class AuthData

/** How many of this device's room keys are in the key backup, of all it holds. */
data class RoomKeyBackupProgress(val backedUp: UInt, val total: UInt)

private fun backupProgress(acc: Account, d: Device) =
    RoomKeyBackupProgress(d.roomKeys.count { it in acc.backedUpSessions }.toUInt(), d.roomKeys.size.toUInt())

/** Enabling recovery reports the backup of the room keys. */
typealias EnableRecoveryProgress = RoomKeyBackupProgress

interface EnableRecoveryProgressListener {
    fun onUpdate(status: EnableRecoveryProgress)
}

/** Waiting for the backup reports its progress. */
typealias BackupUploadState = RoomKeyBackupProgress

interface BackupSteadyStateListener {
    fun onUpdate(status: BackupUploadState)
}

class RecoveryException(message: String) : Exception(message)

private const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

/** A new recovery key: 48 base58 characters in groups of four. */
private fun newRecoveryKey() = InMemoryHomeserver.randomString(48, BASE58).chunked(4).joinToString(" ")

private fun normalizedKey(k: String) = k.filterNot { it.isWhitespace() }

class Encryption internal constructor(private val client: Client) {
    private val server get() = client.server

    private fun <T> initialised(block: (Account, Device) -> T): T = client.request { acc, d ->
        if (!d.keysPublished) throw ClientException("encryption is not initialised yet")
        block(acc, d)
    }

    /** Publishes the device keys; the cross-signing identity is made by enabling recovery or by an identity reset. */
    suspend fun waitForE2eeInitializationTasks() {
        client.request { _, d ->
            d.keysPublished = true
            server.changed()
        }
    }

    suspend fun recoveryState(): RecoveryState = client.request { acc, d ->
        when {
            !d.keysPublished -> RecoveryState.UNKNOWN
            acc.recoveryKey == null -> RecoveryState.DISABLED
            acc.secretsIdentity != acc.identity || acc.backupVersion == 0 -> RecoveryState.INCOMPLETE
            else -> RecoveryState.ENABLED
        }
    }

    suspend fun verificationState(): VerificationState = client.request { acc, d ->
        when {
            !d.keysPublished || acc.identity == 0L -> VerificationState.UNKNOWN
            d.signedBy == acc.identity -> VerificationState.VERIFIED
            else -> VerificationState.UNVERIFIED
        }
    }

    suspend fun backupState(): BackupState = client.request { acc, d ->
        if (d.keysPublished && acc.backupVersion != 0 && d.backupVersion == acc.backupVersion) BackupState.ENABLED else BackupState.UNKNOWN
    }

    suspend fun isLastDevice(): Boolean = initialised { acc, d -> acc.devices.values.none { it !== d && !it.loggedOut && it.keysPublished } }

    private fun newBackup(acc: Account, d: Device) {
        acc.backupVersion = server.nextSerial().toInt()
        acc.backedUpSessions.clear()
        d.backupVersion = acc.backupVersion
    }

    /**
     * Creates the cross-signing identity when the account has none (its first upload needs no approval)
     * and a key backup (unless this device already uses the current one), backs up the device's room
     * keys (reporting how many the backup holds; with [waitForBackupsToUpload], until all are in) and
     * stores the secrets under a new recovery key, which it returns.
     */
    suspend fun enableRecovery(waitForBackupsToUpload: Boolean, passphrase: String?, progressListener: EnableRecoveryProgressListener): String {
        val progress = initialised { acc, d ->
            if (acc.identity == 0L) resetIdentityLocked(server, acc, d)
            if (d.signedBy != acc.identity || !d.hasCrossSigningKeys) throw RecoveryException("this device has no cross-signing keys to store")
            if (acc.backupVersion == 0 || d.backupVersion != acc.backupVersion) newBackup(acc, d)
            server.backUpKeys(acc)
            backupProgress(acc, d)
        }
        if (!waitForBackupsToUpload) progressListener.onUpdate(progress)
        else waitForBackupUploadSteadyState(object : BackupSteadyStateListener {
            override fun onUpdate(status: BackupUploadState) = progressListener.onUpdate(status)
        })
        val key = newRecoveryKey()
        initialised { acc, _ ->
            acc.recoveryKey = key
            acc.secretsIdentity = acc.identity
        }
        return key
    }

    /**
     * Checks [recoveryKey] against the stored one, then takes the secrets it guards: the cross-signing
     * keys (this device becomes verified) and the backup key (the backed-up room keys are downloaded).
     */
    suspend fun recoverAndFixBackup(recoveryKey: String) {
        initialised { acc, d ->
            val stored = acc.recoveryKey ?: throw RecoveryException("recovery is not set up for this account")
            if (normalizedKey(stored) != normalizedKey(recoveryKey)) throw RecoveryException("the recovery key is incorrect")
            if (acc.secretsIdentity == acc.identity) {
                d.signedBy = acc.identity
                d.hasCrossSigningKeys = true
            }
            if (acc.backupVersion == 0) newBackup(acc, d)
            d.backupVersion = acc.backupVersion
            d.roomKeys.addAll(acc.backedUpSessions)
            server.backUpKeys(acc)
            server.changed()
            client.poke(fromServer = false)
        }
    }

    /** Uses the server's backup, or creates one when there is none. */
    suspend fun enableBackups() {
        initialised { acc, d ->
            if (acc.backupVersion == 0) newBackup(acc, d)
            if (d.backupVersion != acc.backupVersion) throw RecoveryException("a backup exists; recover with the recovery key to use it")
            server.backUpKeys(acc)
        }
    }

    suspend fun resetRecoveryKey(): String = initialised { acc, d ->
        if (d.signedBy != acc.identity || !d.hasCrossSigningKeys) throw RecoveryException("this device has no cross-signing keys to store")
        newRecoveryKey().also {
            acc.recoveryKey = it
            acc.secretsIdentity = acc.identity
        }
    }

    /**
     * Starts replacing the cross-signing identity, which the user approves as the server asks: on its
     * account page (OAuth) or by UIA. An account without an identity gets one at once, with no handle.
     */
    suspend fun resetIdentity(): IdentityResetHandle? = initialised { acc, d ->
        when {
            acc.identity == 0L -> null.also { resetIdentityLocked(server, acc, d) }
            server.usesOAuth -> IdentityResetHandle(client, CrossSigningResetAuthType.OAuth(OAuthInfo("${server.url}/approve-identity-reset")))
            else -> IdentityResetHandle(client, CrossSigningResetAuthType.Uiaa)
        }
    }

    suspend fun userIdentity(userId: String, fallbackToServer: Boolean): UserIdentity? = client.request { _, _ ->
        val other = server.accounts[userId]
        if (other == null || other.identity == 0L) null else UserIdentity(client, userId)
    }

    /** Waits until the device's room keys are in the backup (uploading them as the server takes them), reporting the upload. */
    suspend fun waitForBackupUploadSteadyState(progressListener: BackupSteadyStateListener?) {
        while (true) {
            val progress = initialised { acc, d ->
                if (acc.backupVersion == 0 || d.backupVersion != acc.backupVersion) throw RecoveryException("backups are not enabled")
                server.backUpKeys(acc)
                backupProgress(acc, d)
            }
            progressListener?.onUpdate(progress)
            if (progress.backedUp == progress.total) break
            kotlinx.coroutines.delay(50)
        }
    }

    suspend fun destroy() {}
}

/** A new cross-signing identity signs only this device; the old backup and the old signatures of other users are gone. */
internal fun resetIdentityLocked(server: InMemoryHomeserver, acc: Account, d: Device) {
    acc.identity = server.nextSerial()
    acc.backupVersion = 0
    acc.backedUpSessions.clear()
    acc.verifiedIdentities.clear()
    d.signedBy = acc.identity
    d.hasCrossSigningKeys = true
    server.changed()
}

class UserIdentity internal constructor(private val client: Client, private val userId: String) {
    /** For the own user: this device trusts the identity; for another: the account verified their current identity. */
    suspend fun isVerified(): Boolean = client.request { acc, d ->
        if (userId == acc.userId) d.signedBy == acc.identity else acc.verifiedIdentities[userId] == client.server.accounts[userId]?.identity
    }

    suspend fun destroy() {}
}

class IdentityResetHandle internal constructor(private val client: Client, private val auth: CrossSigningResetAuthType) {
    suspend fun authType(): CrossSigningResetAuthType = auth

    /** Replaces the identity once the user approved the reset on the server. */
    suspend fun reset(auth: AuthData?) {
        client.request { acc, d ->
            if (!acc.resetApproved) throw ClientException("M_FORBIDDEN: the identity reset was not approved")
            acc.resetApproved = false
            resetIdentityLocked(client.server, acc, d)
        }
    }

    fun destroy() {}
}

// ---------------- session verification ----------------

data class SessionVerificationEmoji(val symbol: String, val description: String)

object FfiConverterTypeSessionVerificationEmoji : FfiConverterRustBuffer<SessionVerificationEmoji> {
    override fun read(buf: ByteBuffer) = SessionVerificationEmoji(FfiConverterString.read(buf), FfiConverterString.read(buf))
    override fun allocationSize(value: SessionVerificationEmoji) =
        FfiConverterString.allocationSize(value.symbol) + FfiConverterString.allocationSize(value.description)
    override fun write(value: SessionVerificationEmoji, buf: ByteBuffer) {
        FfiConverterString.write(value.symbol, buf)
        FfiConverterString.write(value.description, buf)
    }
}

data class SessionVerificationRequestDetails(val senderId: String, val flowId: String)

interface SessionVerificationControllerDelegate {
    fun didReceiveVerificationRequest(details: SessionVerificationRequestDetails)
    fun didAcceptVerificationRequest()
    fun didStartSasVerification()
    fun didReceiveVerificationData(emojis: List<SessionVerificationEmoji>)
    fun didFail()
    fun didCancel()
    fun didFinish()
}

private val sasEmojis = listOf(
    "🐶" to "Dog", "🐱" to "Cat", "🦁" to "Lion", "🐎" to "Horse", "🦄" to "Unicorn", "🐷" to "Pig", "🐘" to "Elephant",
    "🐰" to "Rabbit", "🐼" to "Panda", "🐓" to "Rooster", "🐧" to "Penguin", "🐢" to "Turtle", "🐟" to "Fish",
    "🐙" to "Octopus", "🦋" to "Butterfly", "🌷" to "Flower",
)

/** Verifies this device with another device of the user that asked for it. */
class SessionVerificationController internal constructor(private val client: Client) {
    private val server get() = client.server
    private var delegate: SessionVerificationControllerDelegate? = null
    private val seen = HashSet<String>()
    private var flowId: String? = null
    private var reported: String? = null

    fun setDelegate(delegate: SessionVerificationControllerDelegate?) {
        synchronized(client.lock) {
            this.delegate = delegate
            server.changed()
        }
    }

    private fun <T> flow(state: String, block: (ServerVerification) -> T): T = client.request { _, _ ->
        val v = server.verification(flowId ?: throw ClientException("no verification request acknowledged"))
        if (v.state != state) throw ClientException("verification ${v.flowId} is ${v.state}, not $state")
        block(v).also { server.changed() }
    }

    suspend fun acknowledgeVerificationRequest(senderId: String, flowId: String) {
        client.request { acc, _ ->
            val v = server.verification(flowId)
            if (v.userId != senderId || acc.userId != senderId || v.state != "requested") throw ClientException("no pending request $flowId from $senderId")
            this.flowId = flowId
            reported = v.state
        }
    }

    suspend fun acceptVerificationRequest() = flow("requested") { it.state = "ready" }

    suspend fun startSasVerification() = flow("ready") { it.state = "sas" }

    /** The emojis matched on this side; the verification ends once the other device confirmed too. */
    suspend fun approveVerification() = flow("sas") { it.ownConfirmed = true }

    internal fun syncLocked(acc: Account, d: Device, calls: MutableList<() -> Unit>) {
        val del = delegate ?: return
        for (v in server.verifications.values) {
            if (v.userId != acc.userId || v.fromDeviceId == d.deviceId || !seen.add(v.flowId) || v.state != "requested") continue
            val details = SessionVerificationRequestDetails(v.userId, v.flowId)
            calls.add { del.didReceiveVerificationRequest(details) }
        }
        val v = flowId?.let { server.verifications[it] } ?: return
        if (v.state == "sas" && v.ownConfirmed && v.otherConfirmed) {
            // The other device shares the cross-signing keys over the verified channel.
            d.signedBy = acc.identity
            d.hasCrossSigningKeys = acc.devices[v.fromDeviceId]?.hasCrossSigningKeys == true
            v.state = "done"
        }
        if (v.state == reported) return
        reported = v.state
        when (v.state) {
            "ready" -> calls.add { del.didAcceptVerificationRequest() }
            "sas" -> {
                val h = v.flowId.hashCode()
                val emojis = List(7) { i -> sasEmojis[(h ushr (i * 4)) and 15].let { SessionVerificationEmoji(it.first, it.second) } }
                calls.add { del.didStartSasVerification() }
                calls.add { del.didReceiveVerificationData(emojis) }
            }
            "done" -> calls.add { del.didFinish() }
            "cancelled" -> calls.add { del.didCancel() }
        }
    }
}
