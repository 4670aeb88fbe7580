package online.meldafen.call

import android.content.Context
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import org.gallarel.rustcomponents.sdk.Client
import org.gallarel.rustcomponents.sdk.ClientBuilder
import org.gallarel.rustcomponents.sdk.Session
import org.gallarel.rustcomponents.sdk.SlidingSyncVersion
import org.gallarel.rustcomponents.sdk.UnableToDecryptInfo
import org.json.JSONObject

/*
 * The session of MatrixRustNative: building the client on the account's store, logging in or
 * restoring, publishing the client with its session, the session generation, the tokens the SDK
 * refreshes, the store holders and the wipe, and the diagnostics log.
 */

private const val TAG = "MatrixRustNative"

// ---------------- publishing ----------------

/** Publishes [c] (or null) together with its session; the client epoch moves on either way. */
fun MatrixRustNative.Companion.publishClient(c: Client?, session: MatrixRustNative.Companion.SessionSnapshot?) {
    synchronized(publishLock) {
        client = c
        clientEpoch++
        currentSession = session
    }
}

fun MatrixRustNative.Companion.currentClientAndEpoch(): MatrixRustNative.Companion.ClientAndEpoch? =
    synchronized(publishLock) { client?.let { MatrixRustNative.Companion.ClientAndEpoch(it, clientEpoch) } }

fun MatrixRustNative.Companion.currentClientEpochOrNull(): Long? = currentClientAndEpoch()?.clientEpoch

fun MatrixRustNative.Companion.bumpSessionGeneration(): Long = sessionGeneration.incrementAndGet()

fun MatrixRustNative.Companion.currentSessionGeneration(): Long = sessionGeneration.get()

fun MatrixRustNative.Companion.currentSessionSnapshot(): MatrixRustNative.Companion.SessionSnapshot? = currentSession

fun MatrixRustNative.Companion.clearCurrentSession() {
    currentSession = null
}

/** The current session still belongs to [userId] and [generation]. */
fun MatrixRustNative.Companion.sessionMatches(userId: String, generation: Long): Boolean =
    currentSession?.userId == userId && generation == currentSessionGeneration()

/** The session's OIDC data for an OAuth login; a password login has none. */
fun MatrixRustNative.Companion.oauthDataString(oauthClientId: String?): String? =
    oauthClientId?.let { JSONObject().put("client_id", it).toString() }

/**
 * Stores tokens the SDK refreshed in the session cache. False when the callback belongs to another
 * generation or account, or no session is cached (torn down): such tokens must not reach JS.
 */
fun MatrixRustNative.Companion.updateTokensFromDelegate(
    generation: Long,
    homeserverUrl: String,
    accessToken: String,
    refreshToken: String?,
    userId: String,
    deviceId: String,
): Boolean = synchronized(publishLock) {
    val s = currentSession
    if (generation != currentSessionGeneration() || s == null || s.userId != userId || s.deviceId != deviceId) return false
    currentSession = s.copy(homeserver = homeserverUrl, accessToken = accessToken, refreshToken = refreshToken)
    true
}

// ---------------- store holders ----------------

/** Registers a user of the on-disk store; false while the store is being wiped. */
fun MatrixRustNative.Companion.tryEnterStoreHolder(): Boolean = synchronized(storeLock) {
    if (storeWiping) return false
    storeHolders++
    true
}

fun MatrixRustNative.Companion.exitStoreHolder() {
    synchronized(storeLock) { if (storeHolders > 0) storeHolders-- }
}

/** The data and cache directories of one account's Rust store. */
internal fun sessionStoreDirs(ctx: Context, userId: String, deviceId: String): List<File> {
    val name = userId.replace(Regex("[^A-Za-z0-9._-]"), "_") + "_" + deviceId
    return listOf(File(ctx.filesDir, "matrix-rust/$name"), File(ctx.cacheDir, "matrix-rust/$name"))
}

/**
 * Deletes the store files of the account, -wal and -shm before their databases. Refused while a
 * holder is inside; new holders are refused until the wipe ends. Call with the lifecycle mutex held.
 */
internal suspend fun MatrixRustNative.wipeSessionStoreLocked(userId: String, deviceId: String): WritableMap {
    val ctx = MatrixRustNative.appContext ?: return wipeRefused("no app context")
    synchronized(MatrixRustNative.storeLock) {
        if (MatrixRustNative.storeHolders > 0) return wipeRefused("store in use (${MatrixRustNative.storeHolders} holder(s))")
        MatrixRustNative.storeWiping = true
    }
    try {
        val dirs = sessionStoreDirs(ctx, userId, deviceId)
        val files = dirs.flatMap { d -> d.walkBottomUp().filter { it.isFile }.toList() }
            .sortedWith(WalShmFirstComparator())
        val deleted = Arguments.createArray()
        var failed = 0
        for (f in files) if (f.delete()) deleted.pushString(f.name) else failed++
        dirs.forEach { it.deleteRecursively() }
        Log.i(TAG, "wipeSessionStore: deleted ${files.size - failed} file(s), failed $failed")
        return Arguments.createMap().apply {
            putBoolean("ok", failed == 0)
            putArray("deleted", deleted)
            putInt("failed", failed)
        }
    } finally {
        synchronized(MatrixRustNative.storeLock) { MatrixRustNative.storeWiping = false }
    }
}

fun MatrixRustNative.wipeRefused(reason: String): WritableMap = Arguments.createMap().apply {
    putBoolean("ok", false)
    putBoolean("refused", true)
    putString("reason", reason)
}

// ---------------- login and restore ----------------

/** A client on the account's store whose refreshed tokens go to the session of [generation]. */
private suspend fun buildSessionClient(ctx: Context, homeserverUrl: String, userId: String, deviceId: String, generation: Long): Client {
    val (data, cache) = sessionStoreDirs(ctx, userId, deviceId)
    return ClientBuilder()
        .homeserverUrl(homeserverUrl)
        .sessionPaths(data.path, cache.path)
        .setSessionDelegate(RustSessionDelegate(generation))
        .userAgent("WorkMsgCall/1.0 (android)")
        .build()
}

/** Publishes the logged-in client with its session, registers its verifier and runs the E2EE init tasks in the background. */
private fun MatrixRustNative.adoptClient(c: Client): Session {
    val s = c.session()
    MatrixRustNative.publishClient(
        c, MatrixRustNative.Companion.SessionSnapshot(s.homeserverUrl, s.accessToken, s.refreshToken, s.userId, s.deviceId, null),
    )
    MatrixRustNative.myUserId = s.userId
    registerSessionVerifier(c)
    scope.launch { E2eeInitTask(c).run() }
    return s
}

/** What JS keeps to restore the session later. */
private fun sessionMap(s: Session): WritableMap = Arguments.createMap().apply {
    putString("homeserverUrl", s.homeserverUrl)
    putString("userId", s.userId)
    putString("deviceId", s.deviceId)
    putString("accessToken", s.accessToken)
    if (s.refreshToken != null) putString("refreshToken", s.refreshToken)
}

/** Builds the client inside the lifecycle mutex, runs [start] on it and adopts it; [start] failing drops it. */
private suspend fun MatrixRustNative.openSession(
    homeserverUrl: String,
    userId: String,
    deviceId: String,
    start: suspend (Client) -> Unit,
): Session = MatrixRustNative.clientLifecycleMutex.withLock {
    check(MatrixRustNative.client == null) { "a client is active (logout or tearDownClient first)" }
    val ctx = checkNotNull(MatrixRustNative.appContext) { "no app context" }
    val c = buildSessionClient(ctx, homeserverUrl, userId, deviceId, MatrixRustNative.currentSessionGeneration())
    try {
        start(c)
    } catch (t: Throwable) {
        c.destroy()
        throw t
    }
    adoptClient(c)
}

/** Logs in with user and password on a new device and resolves the session JS needs to restore it. */
internal suspend fun MatrixRustNative.loginSession(homeserverUrl: String, userId: String, password: String, promise: Promise) {
    try {
        // The device id is chosen here, so the store can be named after the account before login.
        val deviceId = (1..10).map { ('A'..'Z').random() }.joinToString("")
        val s = openSession(homeserverUrl, userId, deviceId) { it.login(userId, password, "Arcary Android", deviceId) }
        Log.i(TAG, "login: ok ${s.userId} ${s.deviceId}")
        promise.resolve(sessionMap(s))
    } catch (t: Throwable) {
        promise.reject("MATRIX_RUST_LOGIN_FAILED", "rust-sdk login failed: ${errDetail(t)}", t)
    }
}

/** Restores a session from the tokens JS saved. */
internal suspend fun MatrixRustNative.restoreSessionJob(
    homeserverUrl: String,
    userId: String,
    deviceId: String,
    accessToken: String,
    refreshToken: String?,
    promise: Promise,
) {
    try {
        val s = openSession(homeserverUrl, userId, deviceId) {
            it.restoreSession(Session(accessToken, refreshToken, userId, deviceId, homeserverUrl, null, SlidingSyncVersion.NATIVE))
        }
        Log.i(TAG, "restoreSession: ok ${s.userId} ${s.deviceId}")
        promise.resolve(sessionMap(s))
    } catch (t: Throwable) {
        promise.reject("MATRIX_RUST_RESTORE_FAILED", "rust-sdk restoreSession failed: ${errDetail(t)}", t)
    }
}

// ---------------- diagnostics ----------------

fun MatrixRustNative.Companion.diag(message: String, level: Int = Log.INFO) {
    Log.println(level, TAG, message)
}

fun MatrixRustNative.Companion.appendDiag(message: String, level: Int = Log.INFO) = diag(message, level)

fun MatrixRustNative.Companion.recordUtd(info: UnableToDecryptInfo, owner: String) {
    diag("utd[$owner] event=${info.eventId} session=${info.sessionId} cause=${info.cause}", Log.WARN)
}

fun MatrixRustNative.Companion.noteClientDestroy(ok: Boolean) {
    if (ok) diag("client destroyed") else diag("client destroy failed", Log.WARN)
}
