// Stand-in for the Rust SDK's client (org.gallarel.rustcomponents.sdk): ClientBuilder, Client, the
// session and its delegate, and the sync service with its room list. A client talks to the in-memory
// homeserver its URL names; it logs in with user and password, refreshes an expired access token with
// its refresh token and hands the new session to the ClientSessionDelegate, keeps a local store of the
// synced account data under its session path, and while its sync service runs it picks up every
// server change on its own thread, where it calls the listeners as the SDK does.
package org.gallarel.rustcomponents.sdk

import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

enum class SlidingSyncVersion { NATIVE }

object FfiConverterTypeSlidingSyncVersion : EnumConverter<SlidingSyncVersion>(SlidingSyncVersion.values())

data class Session(
    val accessToken: String,
    val refreshToken: String?,
    val userId: String,
    val deviceId: String,
    val homeserverUrl: String,
    val oidcData: String?,
    val slidingSyncVersion: SlidingSyncVersion,
)

interface ClientSessionDelegate {
    fun retrieveSessionFromKeychain(userId: String): Session
    fun saveSessionInKeychain(session: Session)
}

sealed class CrossProcessLockConfig {
    data class MultiProcess(val holderName: String) : CrossProcessLockConfig()
}

class ClientBuilder {
    private var homeserverUrl: String? = null
    private var dataPath: String? = null
    private var cachePath: String? = null
    private var lockConfig: CrossProcessLockConfig? = null
    private var delegate: ClientSessionDelegate? = null

    fun homeserverUrl(url: String): ClientBuilder = apply { homeserverUrl = url }
    fun sessionPaths(dataPath: String, cachePath: String): ClientBuilder = apply { this.dataPath = dataPath; this.cachePath = cachePath }
    fun crossProcessLockConfig(crossProcessLockConfig: CrossProcessLockConfig): ClientBuilder = apply { lockConfig = crossProcessLockConfig }
    fun setSessionDelegate(sessionDelegate: ClientSessionDelegate): ClientBuilder = apply { delegate = sessionDelegate }
    /** The stand-in sends no HTTP requests, so the user agent is not kept. */
    fun userAgent(userAgent: String): ClientBuilder = this

    suspend fun build(): Client {
        val url = homeserverUrl ?: throw ClientException("no homeserver URL set")
        val server = InMemoryHomeserver.at(url) ?: throw ClientException("no homeserver at $url")
        server.checkReachable()
        dataPath?.let { File(it).mkdirs() }
        cachePath?.let { File(it).mkdirs() }
        return Client(server, url, dataPath?.let(::File), cachePath?.let(::File), delegate, lockConfig)
    }
}

interface UnableToDecryptDelegate {
    fun onUtd(info: UnableToDecryptInfo)
}

/**
 * Why this device lacks an event's room key, as the stand-in tells from the times: the event is older
 * than the user's joining, or than this device's login, or neither (its key was not shared with it).
 */
enum class UtdCause { BEFORE_JOIN, BEFORE_LOGIN, KEY_NOT_SHARED }

data class UnableToDecryptInfo(val eventId: String, val sessionId: String, val cause: UtdCause)

/** A running subscription; cancel() stops its listener. */
class TaskHandle internal constructor(private val onCancel: () -> Unit) {
    @Volatile
    private var cancelled = false

    fun cancel() {
        if (cancelled) return
        cancelled = true
        onCancel()
    }
}

class Client internal constructor(
    internal val server: InMemoryHomeserver,
    private val homeserverUrl: String,
    private val dataPath: File?,
    internal val cachePath: File?,
    private val delegate: ClientSessionDelegate?,
    private val lockConfig: CrossProcessLockConfig?,
) {
    internal val lock get() = server.lock

    /** The SDK's own thread: listeners are called here, in order, never under [lock]. */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "matrix-sdk-stand-in").apply { isDaemon = true } }

    @Volatile
    private var session: Session? = null
    @Volatile
    internal var destroyed = false
    internal var syncRunning = false
    private var tickQueued = false

    /** The local store: the account data the last sync brought. */
    private val storedAccountData = HashMap<String, String>()

    internal val timelines = ArrayList<Timeline>()
    internal val typingSubs = ArrayList<TypingSub>()
    internal val sendQueueListeners = ArrayList<SendQueueRoomUpdateListener>()
    internal val sendQueues = HashMap<String, RoomSendQueue>()
    /** Echoes that failed for good: they stay in their timeline as failed. */
    internal val failedEchoes = ArrayList<LocalEcho>()
    private var utdDelegate: UnableToDecryptDelegate? = null
    private val reportedUtds = HashSet<String>()
    internal var verificationController: SessionVerificationController? = null

    internal class TypingSub(val roomId: String, val listener: TypingNotificationsListener) {
        var last: List<String> = emptyList()
    }

    // ---------------- session ----------------

    suspend fun login(username: String, password: String, initialDeviceName: String?, deviceId: String?) {
        val (acc, d) = synchronized(lock) { server.login(username, password, deviceId) }
        adopt(Session(d.accessToken, d.refreshToken, acc.userId, d.deviceId, homeserverUrl, null, SlidingSyncVersion.NATIVE))
    }

    suspend fun restoreSession(session: Session) {
        adopt(session)
    }

    private fun adopt(s: Session) {
        check(!destroyed) { "client destroyed" }
        session = s
        loadStore(s)
    }

    fun session(): Session = session ?: throw ClientException("not logged in")

    fun userId(): String = session().userId

    /** The account and device of this session, refreshing an expired access token first. */
    internal fun <T> request(block: (Account, Device) -> T): T {
        if (destroyed) throw ClientException("client destroyed")
        var refreshed = false
        while (true) {
            val s = session()
            try {
                return synchronized(lock) {
                    val (acc, d) = server.authenticate(s.accessToken)
                    block(acc, d)
                }
            } catch (e: UnknownTokenException) {
                if (!e.softLogout || refreshed) throw ClientException(e.message!!)
                refreshTokens(s)
                refreshed = true
            }
        }
    }

    private fun refreshTokens(s: Session) {
        // With a cross-process lock another process may have refreshed already: its session is in
        // the keychain.
        val keychain = delegate
        if (lockConfig != null && keychain != null) {
            val stored = runCatching { keychain.retrieveSessionFromKeychain(s.userId) }.getOrNull()
            if (stored != null && stored.accessToken != s.accessToken &&
                runCatching { synchronized(lock) { server.authenticate(stored.accessToken) } }.isSuccess
            ) {
                session = stored
                return
            }
        }
        val rt = s.refreshToken ?: throw ClientException("M_UNKNOWN_TOKEN: access token expired and no refresh token")
        val d = synchronized(lock) { server.refresh(rt) }
        val fresh = s.copy(accessToken = d.accessToken, refreshToken = d.refreshToken)
        session = fresh
        delegate?.saveSessionInKeychain(fresh)
    }

    suspend fun logout() {
        request { _, d -> server.logout(d) }
    }

    fun destroy() {
        synchronized(lock) {
            destroyed = true
            syncRunning = false
            server.syncing.remove(this)
            timelines.clear()
            typingSubs.clear()
            sendQueueListeners.clear()
            // The queued items go with the client: their handles fail.
            sendQueues.values.forEach { q -> q.echoes.forEach { it.done.completeExceptionally(ClientException("client destroyed")) } }
        }
        worker.shutdown()
    }

    // ---------------- local store ----------------

    private fun storeFile() = dataPath?.let { File(it, "matrix-sdk-state.json") }

    private fun loadStore(s: Session) {
        val f = storeFile() ?: return
        if (!f.exists()) return
        val j = JSONObject(f.readText())
        if (j.optString("user_id") != s.userId || j.optString("device_id") != s.deviceId) return
        val ad = j.getJSONObject("account_data")
        synchronized(lock) { ad.keys().forEach { storedAccountData[it] = ad.getString(it) } }
    }

    private fun saveStore() {
        val f = storeFile() ?: return
        val s = session ?: return
        val ad = JSONObject()
        storedAccountData.forEach { (k, v) -> ad.put(k, v) }
        f.parentFile?.mkdirs()
        f.writeText(JSONObject().put("user_id", s.userId).put("device_id", s.deviceId).put("account_data", ad).toString())
    }

    /** The account data of [eventType] as the local store has it, or null. */
    suspend fun accountData(eventType: String): String? = synchronized(lock) { storedAccountData[eventType] }

    // ---------------- the SDK's thread ----------------

    internal fun post(block: () -> Unit) {
        try {
            worker.execute { guarded(block) }
        } catch (_: RejectedExecutionException) {
        }
    }

    private fun guarded(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            android.util.Log.w("MatrixSdkStandIn", "listener failed: $t")
        }
    }

    /** Schedules an update pass; a server change counts only while the sync runs. Call under [lock]. */
    internal fun poke(fromServer: Boolean = true) {
        if (destroyed || (fromServer && !syncRunning) || tickQueued) return
        tickQueued = true
        post { tick() }
    }

    private fun tick() {
        val calls = ArrayList<() -> Unit>()
        val sync = synchronized(lock) {
            tickQueued = false
            syncRunning && !destroyed
        }
        // The sync request refreshes an expired token like any other request.
        val ctx = if (sync) runCatching { request { acc, d -> acc to d } }.getOrNull() else null
        synchronized(lock) {
            if (destroyed) return
            if (ctx != null) syncLocked(ctx.first, ctx.second, calls)
            timelines.toList().forEach { it.refreshLocked(calls) }
        }
        calls.forEach(::guarded)
    }

    private fun syncLocked(acc: Account, d: Device, calls: MutableList<() -> Unit>) {
        if (storedAccountData != acc.accountData) {
            storedAccountData.clear()
            storedAccountData.putAll(acc.accountData)
            saveStore()
        }
        for (room in server.rooms.values) {
            if (room.membership(acc.userId) != "join") continue
            for (ev in room.events) {
                val sid = ev.sessionId ?: continue
                if (sid in d.roomKeys || ev.eventId in reportedUtds) continue
                reportedUtds.add(ev.eventId)
                val joinedAt = room.events.firstOrNull { it.type == "m.room.member" && it.stateKey == acc.userId }?.ts ?: 0L
                val cause = when {
                    ev.ts < joinedAt -> UtdCause.BEFORE_JOIN
                    ev.ts < d.createdAt -> UtdCause.BEFORE_LOGIN
                    else -> UtdCause.KEY_NOT_SHARED
                }
                utdDelegate?.let { u -> val info = UnableToDecryptInfo(ev.eventId, sid, cause); calls.add { u.onUtd(info) } }
            }
        }
        for (sub in typingSubs) {
            val now = server.rooms[sub.roomId]?.typing?.filter { it != acc.userId } ?: emptyList()
            if (now != sub.last) {
                sub.last = now
                calls.add { sub.listener.call(now) }
            }
        }
        verificationController?.syncLocked(acc, d, calls)
    }

    // ---------------- requests ----------------

    fun encryption(): Encryption = Encryption(this)

    fun getRoom(roomId: String): Room? = synchronized(lock) {
        val r = server.rooms[roomId] ?: return null
        if (r.membership(userId()) in setOf("join", "invite")) Room(this, roomId) else null
    }

    fun syncService(): SyncServiceBuilder = SyncServiceBuilder(this)

    fun setUtdDelegate(utdDelegate: UnableToDecryptDelegate) {
        synchronized(lock) { this.utdDelegate = utdDelegate }
    }

    /**
     * [listener] gets every send-queue update of every room of this client; first, before this returns,
     * a NewLocalEvent for each echo still queued.
     */
    fun subscribeToSendQueueUpdates(listener: SendQueueRoomUpdateListener): TaskHandle {
        val queued = synchronized(lock) {
            sendQueueListeners.add(listener)
            sendQueues.values.flatMap { q -> q.echoes.map { q.roomId to it.txnId } }
        }
        queued.forEach { (roomId, txnId) -> listener.onUpdate(roomId, RoomSendQueueUpdate.NewLocalEvent(txnId)) }
        return TaskHandle { synchronized(lock) { sendQueueListeners.remove(listener) } }
    }

    /** The ids of at most [limit] users whose id or display name contains [searchTerm]. */
    suspend fun searchUsers(searchTerm: String, limit: ULong): List<String> = request { _, _ ->
        val term = searchTerm.lowercase()
        server.accounts.values.filter { it.userId.lowercase().contains(term) || it.displayName?.lowercase()?.contains(term) == true }
            .take(limit.toInt()).map { it.userId }
    }

    /** An unauthenticated GET of a server URL, answered by the server's client API. */
    suspend fun getUrl(url: String): String {
        val target = InMemoryHomeserver.at(url.substringBefore("/_matrix/"))
            ?: throw ClientException("network error: no host for $url")
        target.checkReachable()
        return when (url.removePrefix(target.url)) {
            "/_matrix/client/versions" -> JSONObject().put("versions", org.json.JSONArray(target.versions)).toString()
            else -> throw ClientException("M_UNRECOGNIZED: 404 for $url")
        }
    }

    suspend fun getMediaFile(mediaSource: MediaSource, filename: String?, mimeType: String, useCache: Boolean, tempDir: String?): MediaFileHandle =
        downloadMediaFile(this, mediaSource, filename, tempDir)

    suspend fun getMediaThumbnail(mediaSource: MediaSource, width: ULong, height: ULong): ByteArray =
        mediaThumbnail(this, mediaSource, width, height)

    fun getSessionVerificationController(): SessionVerificationController = synchronized(lock) {
        verificationController ?: SessionVerificationController(this).also { verificationController = it }
    }

    fun notificationClient(processSetup: NotificationProcessSetup): NotificationClient = NotificationClient(this)

    fun newGrantLoginWithQrCodeHandler(): GrantLoginWithQrCodeHandler = GrantLoginWithQrCodeHandler(this)

    /** Turns every room's send queue on or off; turning on retries what failed recoverably. */
    suspend fun enableAllSendQueues(enable: Boolean) {
        synchronized(lock) {
            val rooms = server.rooms.values.filter { it.membership(userId()) == "join" }.map { it.roomId }
            rooms.forEach { queue(it).enabled = enable }
            if (enable) rooms.forEach { retryQueue(it) }
        }
    }

    internal fun queue(roomId: String) = sendQueues.getOrPut(roomId) { RoomSendQueue(roomId) }
}

// ---------------- sync service ----------------

class SyncServiceBuilder internal constructor(private val client: Client) {
    suspend fun finish(): SyncService = SyncService(client)
}

class SyncService internal constructor(private val client: Client) {
    private val roomListService = RoomListService(client)

    fun roomListService(): RoomListService = roomListService

    /** Starts syncing: the server's changes reach the client from now on, beginning with one full pass. */
    suspend fun start() {
        client.request { acc, _ ->
            if (!client.syncRunning) {
                client.syncRunning = true
                client.server.syncing.add(client)
                client.server.syncStarted(acc.userId)
            }
            client.poke()
        }
    }

    suspend fun stop() {
        synchronized(client.lock) {
            client.syncRunning = false
            client.server.syncing.remove(client)
        }
    }
}

class RoomListService internal constructor(private val client: Client) {
    private val allRooms = RoomList(client)

    suspend fun allRooms(): RoomList = allRooms
}

class RoomList internal constructor(private val client: Client) {
    /** The room, if the user is in it or invited to it. */
    fun room(roomId: String): Room = client.getRoom(roomId) ?: throw ClientException("room $roomId is not in the room list")
}

