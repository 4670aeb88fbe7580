// Stand-in for the Matrix homeserver behind the Rust SDK, in memory: accounts with devices and tokens,
// rooms with state, events, receipts and typing, account data, media, key backup and secret storage,
// cross-signing, verification requests from other devices and QR-login rendezvous. The SDK stand-in's
// clients reach it by its URL (no network); runs and tests play the server's side through the public
// API below: create users and rooms, post other users' events and state, start a verification request
// from another device, and read back what the clients sent.
package org.gallarel.rustcomponents.sdk

import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class InMemoryHomeserver private constructor(val url: String, internal val versions: List<String>) {
    val serverName: String = java.net.URI(url).host ?: url

    /** Guards everything of this server and of the clients connected to it. */
    internal val lock = Any()
    internal val accounts = LinkedHashMap<String, Account>()
    internal val rooms = LinkedHashMap<String, ServerRoom>()
    internal val media = HashMap<String, ByteArray>()
    internal val verifications = LinkedHashMap<String, ServerVerification>()
    internal val qrLogins = LinkedHashMap<String, QrRendezvous>()
    /** Clients whose sync service runs: every change pokes them. */
    internal val syncing = LinkedHashSet<Client>()
    private val sendFailures = ArrayDeque<Boolean>()
    private val syncStarts = HashMap<String, Int>()
    private var seq = 0L

    /** When false every request fails as a network error would. */
    @Volatile
    var reachable = true

    /** When false the server takes no key backup uploads: the room keys stay pending until it does again. */
    @Volatile
    var keyBackupUploads = true

    /** How the server authorises an identity reset: OAuth approval (the default) or, when false, UIA with the password. */
    @Volatile
    var usesOAuth = true

    companion object {
        private val servers = ConcurrentHashMap<String, InMemoryHomeserver>()
        internal val random = SecureRandom()

        /**
         * A new, empty server reachable at [url] that names [versions] as the client API versions it
         * supports; it replaces any server registered there before.
         */
        fun create(url: String, versions: List<String> = listOf("v1.1")): InMemoryHomeserver =
            InMemoryHomeserver(url.trimEnd('/'), versions.toList()).also { servers[it.url] = it }

        internal fun at(url: String): InMemoryHomeserver? = servers[url.trimEnd('/')]

        internal fun randomString(n: Int, alphabet: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789") =
            String(CharArray(n) { alphabet[random.nextInt(alphabet.length)] })
    }

    // ================= server-side API for runs and tests =================

    /** Registers `@localpart:serverName` and returns its user id. */
    fun registerUser(localpart: String, password: String, displayName: String? = null): String = synchronized(lock) {
        val userId = "@$localpart:$serverName"
        require(userId !in accounts) { "user $userId exists" }
        accounts[userId] = Account(userId, password, displayName)
        userId
    }

    /** Adds another, already logged-in device of [userId] with published keys, cross-signed. */
    fun addDevice(userId: String, deviceId: String): String = synchronized(lock) {
        val acc = account(userId)
        if (acc.identity == 0L) acc.identity = ++seq
        acc.devices[deviceId] = Device(deviceId, now()).also {
            it.keysPublished = true
            it.signedBy = acc.identity
            it.hasCrossSigningKeys = true
        }
        deviceId
    }

    fun devices(userId: String): List<String> = synchronized(lock) { account(userId).devices.filterValues { !it.loggedOut }.keys.toList() }

    /** Creates an invite-only room; [members] join it. Returns its id. */
    fun createRoom(
        creator: String,
        name: String? = null,
        encrypted: Boolean = false,
        members: List<String> = emptyList(),
        topic: String? = null,
    ): String = synchronized(lock) {
        account(creator)
        val room = ServerRoom(newId("!", ":$serverName"))
        rooms[room.roomId] = room
        val create = JSONObject().put("creator", creator).put("room_version", "10")
        appendEvent(room, creator, null, "m.room.create", create, "")
        appendEvent(room, creator, null, "m.room.member", memberContent(creator, "join"), creator)
        appendEvent(room, creator, null, "m.room.power_levels", JSONObject().put("users", JSONObject().put(creator, 100)), "")
        appendEvent(room, creator, null, "m.room.join_rules", JSONObject().put("join_rule", "invite"), "")
        if (name != null) appendEvent(room, creator, null, "m.room.name", JSONObject().put("name", name), "")
        if (topic != null) appendEvent(room, creator, null, "m.room.topic", JSONObject().put("topic", topic), "")
        if (encrypted) appendEvent(room, creator, null, "m.room.encryption", JSONObject().put("algorithm", "m.megolm.v1.aes-sha2"), "")
        members.forEach { appendEvent(room, it, null, "m.room.member", memberContent(it, "join"), it) }
        changed()
        room.roomId
    }

    /** Sets [userId]'s membership in [roomId] ("join", "leave", "invite", "ban"). */
    fun setMembership(roomId: String, userId: String, membership: String): String =
        postEvent(roomId, userId, "m.room.member", memberContent(userId, membership).toString(), stateKey = userId)

    /** Posts a text message by [sender]. */
    fun postMessage(roomId: String, sender: String, body: String): String {
        val content = JSONObject().put("msgtype", "m.text").put("body", body)
        return postEvent(roomId, sender, "m.room.message", content.toString())
    }

    /**
     * Posts an event by [sender] from its first device. A message-like event in an encrypted room is
     * encrypted; its room key reaches the member devices present now unless [shareKey] is false (the
     * recipients then cannot decrypt it).
     */
    fun postEvent(roomId: String, sender: String, type: String, content: String, stateKey: String? = null, shareKey: Boolean = true): String =
        synchronized(lock) {
            val acc = account(sender)
            val device = acc.devices.values.firstOrNull { !it.loggedOut }
                ?: acc.devices.getValue(addDevice(sender, "${sender.substring(1).substringBefore(':').uppercase()}SRV"))
            val ev = postLocked(room(roomId), acc, device, type, JSONObject(content), stateKey, null, shareKey)
            changed()
            ev.eventId
        }

    fun setTyping(roomId: String, userId: String, typing: Boolean) = synchronized(lock) {
        val r = room(roomId)
        if (typing) r.typing.add(userId) else r.typing.remove(userId)
        changed()
    }

    fun setAccountData(userId: String, type: String, content: String) = synchronized(lock) {
        account(userId).accountData[type] = JSONObject(content).toString()
        changed()
    }

    /** Stores [bytes] as media and returns its mxc URI. */
    fun uploadMedia(bytes: ByteArray): String = synchronized(lock) {
        val mxc = "mxc://$serverName/${newId("", "")}"
        media[mxc] = bytes.copyOf()
        mxc
    }

    /** The events of [roomId] in order, as clients sent them (decrypted). */
    fun events(roomId: String): List<RoomEventRecord> = synchronized(lock) {
        room(roomId).events.map {
            RoomEventRecord(it.eventId, it.type, it.sender, it.stateKey, it.content.toString(), it.redactedBy != null)
        }
    }

    fun receipt(roomId: String, userId: String): String? = synchronized(lock) { room(roomId).receipts[userId]?.first }

    /** Whether [deviceId] of [userId] still has a current room key in [roomId]: its next encrypted message reuses it. */
    fun hasOutboundRoomKey(roomId: String, userId: String, deviceId: String): Boolean =
        synchronized(lock) { "$userId|$deviceId" in room(roomId).outboundSessions }

    /** The access token of this device expires: the next request needs a refresh. */
    fun expireAccessToken(userId: String, deviceId: String) = synchronized(lock) { device(userId, deviceId).tokenExpired = true }

    /** The next [count] event sends fail, recoverably (as a timeout would) or not. */
    fun failNextSends(count: Int, recoverable: Boolean) = synchronized(lock) { repeat(count) { sendFailures.addLast(recoverable) } }

    /** How many times a sync of [userId] has been started. */
    fun syncStarts(userId: String): Int = synchronized(lock) { syncStarts[userId] ?: 0 }

    /** Another device of [userId] asks this user's other devices to verify it; returns the flow id. */
    fun requestVerification(userId: String, fromDeviceId: String): String = synchronized(lock) {
        device(userId, fromDeviceId)
        val v = ServerVerification(newId("flow", ""), userId, fromDeviceId)
        verifications[v.flowId] = v
        changed()
        v.flowId
    }

    /** The requesting device confirms that the emojis match. */
    fun confirmVerification(flowId: String) = synchronized(lock) {
        verification(flowId).otherConfirmed = true
        changed()
    }

    /** The requesting device cancels the verification, for example because the emojis did not match. */
    fun cancelVerification(flowId: String) = synchronized(lock) {
        verification(flowId).state = "cancelled"
        changed()
    }

    /** Another device of [userId] verified [otherUserId]'s current identity (signed it with the user-signing key). */
    fun verifyUserIdentity(userId: String, otherUserId: String) =
        synchronized(lock) { account(userId).verifiedIdentities[otherUserId] = account(otherUserId).identity }

    /** The user approved the identity reset of [userId] (the OAuth approval page). */
    fun approveIdentityReset(userId: String) = synchronized(lock) { account(userId).resetApproved = true }

    /** A new device shows a QR code to be logged in by a scanning device; returns its id and code bytes. */
    fun newQrLogin(): QrLoginRequest = synchronized(lock) {
        val r = QrRendezvous(newId("rdv", ""))
        qrLogins[r.id] = r
        QrLoginRequest(r.id, QrCodeData.encode(url, r.id))
    }

    /** The user confirmed the QR login in the browser. */
    fun approveQrLogin(id: String) = synchronized(lock) { qrLogin(id).approved.complete(true) }

    /** The new device gave up the QR login. */
    fun cancelQrLogin(id: String) = synchronized(lock) { qrLogin(id).approved.complete(false) }

    /** The check code the new device got over the secure channel, once a device scanned its QR code. */
    fun qrLoginCheckCode(id: String): String? = synchronized(lock) { qrLogin(id).checkCode }

    /** The device id the QR login created, once granted. */
    fun qrLoginDevice(id: String): String? = synchronized(lock) { qrLogin(id).grantedDeviceId }

    // ================= internals used by the clients =================

    internal fun now() = System.currentTimeMillis()

    internal fun nextSerial() = ++seq

    internal fun newId(prefix: String, suffix: String) = prefix + (++seq).toString(36) + randomString(10) + suffix

    internal fun account(userId: String) = accounts[userId] ?: throw ClientException("M_NOT_FOUND: no user $userId")
    internal fun room(roomId: String) = rooms[roomId] ?: throw ClientException("M_NOT_FOUND: no room $roomId")
    internal fun device(userId: String, deviceId: String) =
        account(userId).devices[deviceId] ?: throw ClientException("M_NOT_FOUND: no device $deviceId")
    internal fun verification(flowId: String) = verifications[flowId] ?: throw ClientException("M_NOT_FOUND: no verification $flowId")
    private fun qrLogin(id: String) = qrLogins[id] ?: throw ClientException("M_NOT_FOUND: no QR login $id")

    internal fun checkReachable() {
        if (!reachable) throw ClientException("network error: $url unreachable")
    }

    /** Pokes every syncing client; they pick up the change on their own thread. */
    internal fun changed() {
        syncing.forEach { it.poke() }
    }

    internal fun syncStarted(userId: String) {
        syncStarts[userId] = (syncStarts[userId] ?: 0) + 1
    }

    private fun newTokens(d: Device) {
        d.accessToken = "syt_" + randomString(24)
        d.refreshToken = "syr_" + randomString(24)
        d.tokenExpired = false
    }

    internal fun login(user: String, password: String, deviceId: String?): Pair<Account, Device> {
        checkReachable()
        val userId = if (user.startsWith("@")) user else "@$user:$serverName"
        val acc = accounts[userId]
        if (acc == null || acc.password != password) throw ClientException("M_FORBIDDEN: Invalid username or password")
        val id = deviceId ?: randomString(10, "ABCDEFGHIJKLMNOPQRSTUVWXYZ")
        val d = acc.devices[id]?.takeIf { !it.loggedOut } ?: Device(id, now()).also { acc.devices[id] = it }
        newTokens(d)
        return acc to d
    }

    /** The account and device an access token belongs to; an expired, unknown or blank token fails. */
    internal fun authenticate(accessToken: String): Pair<Account, Device> {
        checkReachable()
        for (acc in accounts.values) for (d in acc.devices.values) {
            // Devices the server made itself have no token, so a blank one matches none.
            if (!d.loggedOut && accessToken.isNotEmpty() && d.accessToken == accessToken) {
                if (d.tokenExpired) throw UnknownTokenException(softLogout = true)
                return acc to d
            }
        }
        throw UnknownTokenException(softLogout = false)
    }

    internal fun refresh(refreshToken: String): Device {
        checkReachable()
        for (acc in accounts.values) for (d in acc.devices.values) {
            if (!d.loggedOut && refreshToken.isNotEmpty() && d.refreshToken == refreshToken) {
                newTokens(d)
                return d
            }
        }
        throw UnknownTokenException(softLogout = false)
    }

    internal fun logout(d: Device) {
        d.loggedOut = true
        d.accessToken = ""
        d.refreshToken = ""
        changed()
    }

    internal fun memberContent(userId: String, membership: String): JSONObject {
        val acc = accounts[userId]
        val c = JSONObject().put("membership", membership)
        if (membership == "join" || membership == "invite") {
            acc?.displayName?.let { c.put("displayname", it) }
        }
        return c
    }

    /** Stores an event as sent; state events replace the room's state for their key. */
    internal fun appendEvent(room: ServerRoom, sender: String, deviceId: String?, type: String, content: JSONObject, stateKey: String?, txnId: String? = null): ServerEvent {
        val ev = ServerEvent(newId("$", ""), room.roomId, type, stateKey, sender, deviceId, now(), content, txnId)
        if (stateKey != null) {
            ev.prevContent = room.state[type to stateKey]?.content
            room.state[type to stateKey] = ev
        }
        room.events.add(ev)
        return ev
    }

    /**
     * Posts [content] by [d]: state is stored in the clear, a message-like event of an encrypted room is
     * encrypted with the device's current room key, which the member devices present now receive.
     */
    internal fun postLocked(room: ServerRoom, acc: Account, d: Device, type: String, content: JSONObject, stateKey: String?, txnId: String?, shareKey: Boolean = true): ServerEvent {
        if (type != "m.room.member" && room.membership(acc.userId) != "join") {
            throw ClientException("M_FORBIDDEN: ${acc.userId} is not in room ${room.roomId}")
        }
        if (txnId != null) room.events.firstOrNull { it.txnId == txnId && it.deviceId == d.deviceId }?.let { return it }
        val ev = appendEvent(room, acc.userId, d.deviceId, type, content, stateKey, txnId)
        if (stateKey == null && room.isEncrypted()) {
            val key = acc.userId + "|" + d.deviceId
            val session = room.outboundSessions.getOrPut(key) { newId("sess", "") }
            ev.sessionId = session
            d.roomKeys.add(session)
            if (shareKey) {
                for (member in room.joinedMembers()) {
                    accounts[member]?.devices?.values?.filter { it.keysPublished && !it.loggedOut }?.forEach { it.roomKeys.add(session) }
                }
            }
            accounts.values.forEach { backUpKeys(it) }
        }
        return ev
    }

    /** Backs up the room keys of the account's devices that hold the backup key. */
    internal fun backUpKeys(acc: Account) {
        if (acc.backupVersion == 0 || !keyBackupUploads) return
        acc.devices.values.filter { it.backupVersion == acc.backupVersion && !it.loggedOut }.forEach { acc.backedUpSessions.addAll(it.roomKeys) }
    }

    /** Consumes one injected send failure: true = recoverable, false = not, null = none. */
    internal fun takeSendFailure(): Boolean? = sendFailures.removeFirstOrNull()

    internal fun redactLocked(room: ServerRoom, eventId: String, by: Account, d: Device?, reason: String?): String {
        val target = room.events.firstOrNull { it.eventId == eventId } ?: throw ClientException("M_NOT_FOUND: no event $eventId")
        if (target.sender != by.userId && room.powerLevel(by.userId) < 50) throw ClientException("M_FORBIDDEN: cannot redact $eventId")
        val content = JSONObject().put("redacts", eventId)
        if (reason != null) content.put("reason", reason)
        val r = appendEvent(room, by.userId, d?.deviceId, "m.room.redaction", content, null)
        target.redactedBy = r.eventId
        return r.eventId
    }
}

/** What the server stored for one event, as the test side reads it back. */
data class RoomEventRecord(
    val eventId: String,
    val type: String,
    val sender: String,
    val stateKey: String?,
    val content: String,
    val redacted: Boolean,
)

data class QrLoginRequest(val id: String, val qrCode: ByteArray)

class ClientException(message: String) : Exception(message)

/** The access token is not (or no longer) valid; a soft logout can be healed by a refresh. */
internal class UnknownTokenException(val softLogout: Boolean) : Exception("M_UNKNOWN_TOKEN: access token ${if (softLogout) "expired" else "unknown"}")

internal class Account(val userId: String, val password: String, val displayName: String?) {
    val devices = LinkedHashMap<String, Device>()
    val accountData = LinkedHashMap<String, String>()
    /** The current cross-signing identity (0: none); a reset makes a new one. */
    var identity = 0L
    var backupVersion = 0
    val backedUpSessions = HashSet<String>()
    /** Secret storage: the recovery key and the identity whose secrets it holds. */
    var recoveryKey: String? = null
    var secretsIdentity = 0L
    var resetApproved = false
    /** Other users whose identity this account verified, with the identity it verified. */
    val verifiedIdentities = HashMap<String, Long>()
}

internal class Device(val deviceId: String, val createdAt: Long) {
    var accessToken = ""
    var refreshToken = ""
    var tokenExpired = false
    var loggedOut = false
    var keysPublished = false
    /** The cross-signing identity that signed this device (0: none). */
    var signedBy = 0L
    var hasCrossSigningKeys = false
    /** The backup version whose key this device holds (0: none). */
    var backupVersion = 0
    /** The megolm sessions this device can decrypt. */
    val roomKeys = HashSet<String>()
}

internal class ServerEvent(
    val eventId: String,
    val roomId: String,
    val type: String,
    val stateKey: String?,
    val sender: String,
    val deviceId: String?,
    val ts: Long,
    val content: JSONObject,
    val txnId: String?,
) {
    var prevContent: JSONObject? = null
    var sessionId: String? = null
    var redactedBy: String? = null

    fun relation(): JSONObject? = content.optJSONObject("m.relates_to")
    fun relType(): String? = relation()?.optString("rel_type")?.takeIf { it.isNotEmpty() }
    fun relatedTo(): String? = relation()?.optString("event_id")?.takeIf { it.isNotEmpty() }

    fun toJson(): JSONObject = JSONObject()
        .put("event_id", eventId).put("room_id", roomId).put("type", type).put("sender", sender)
        .put("origin_server_ts", ts).put("content", if (redactedBy != null) JSONObject() else content)
        .also { if (stateKey != null) it.put("state_key", stateKey) }
}

internal class ServerRoom(val roomId: String) {
    val events = ArrayList<ServerEvent>()
    val state = LinkedHashMap<Pair<String, String>, ServerEvent>()
    val receipts = HashMap<String, Pair<String, Long>>()
    val typing = LinkedHashSet<String>()
    /** The megolm session each sending device uses now, by "user|device". */
    val outboundSessions = HashMap<String, String>()

    fun stateContent(type: String, key: String = ""): JSONObject? = state[type to key]?.content
    fun membership(userId: String): String? = stateContent("m.room.member", userId)?.optString("membership")
    fun members(membership: String) = state.filterKeys { it.first == "m.room.member" }.values
        .filter { it.content.optString("membership") == membership }.map { it.stateKey!! }
    fun joinedMembers() = members("join")
    fun isEncrypted() = stateContent("m.room.encryption") != null
    fun powerLevel(userId: String) = stateContent("m.room.power_levels")?.optJSONObject("users")?.optInt(userId, 0) ?: 0
}

internal class ServerVerification(val flowId: String, val userId: String, val fromDeviceId: String) {
    /** "requested", "ready", "sas", "done" or "cancelled". */
    var state = "requested"
    var otherConfirmed = false
    var ownConfirmed = false
}

internal class QrRendezvous(val id: String) {
    val approved = kotlinx.coroutines.CompletableDeferred<Boolean>()
    var grantedDeviceId: String? = null
    var checkCode: String? = null
}
