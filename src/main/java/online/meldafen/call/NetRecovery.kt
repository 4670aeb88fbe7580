package online.meldafen.call

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Network recovery of the sync. While the sync runs, the default network is watched
 * ([NetRecoveryNetworkCallback]); a change from the network the sync started on (another network, new
 * capabilities or link) opens a "down" episode. After the change settles and the homeserver answers,
 * the sync is restarted — at once the first time in an episode, later ones at least
 * [MIN_RESTART_GAP_MS] apart. When the sync has kept running for a minute after a restart, the episode
 * ends and is reported to JS as `netRecovery`.
 */
internal object NetRecovery {
    private const val SETTLE_MS = 2_000L
    private const val PROBE_RETRY_MS = 5_000L
    private const val MIN_RESTART_GAP_MS = 10_000L

    val lock = Any()
    var netHandle: Long = 0
    var netCapsSig = ""
    var netLinkSig = ""
    var observed: Observation? = null
    var lastRestartAt = 0L
    /** "running" while the sync runs, "idle" otherwise. */
    var state = "idle"
    var downSince = 0L
    var restartsInEpisode = 0
    var hintRestartUsed = false
    private var seq = 0
    private var callback: NetRecoveryNetworkCallback? = null
    private var timerJob: Job? = null

    /** The timers run on the main looper. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    class Observation(val seq: Int)

    /** The app session (user and session generation) a listener was made for. */
    data class AppSessionSnapshot(val userId: String, val generation: Long)

    /** Starts watching the default network, taking the current one as the baseline. */
    fun start(ctx: Context) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        synchronized(lock) {
            state = "running"
            if (callback != null) return
            val net = cm.activeNetwork
            netHandle = net?.networkHandle ?: 0L
            netCapsSig = net?.let { cm.getNetworkCapabilities(it) }?.let(::capsSignature) ?: ""
            netLinkSig = net?.let { cm.getLinkProperties(it) }?.let(::linkSignature) ?: ""
            callback = NetRecoveryNetworkCallback().also { cm.registerDefaultNetworkCallback(it) }
        }
    }

    fun stop(ctx: Context) {
        val cb = synchronized(lock) {
            state = "idle"
            timerJob?.cancel()
            observed = null
            downSince = 0L
            restartsInEpisode = 0
            hintRestartUsed = false
            callback.also { callback = null }
        } ?: return
        ctx.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
    }

    /** Records what the callback saw; a change opens (or continues) an episode and arms the timer. */
    fun noteNetwork(network: Network, capsSig: String?, linkSig: String?, reason: String) {
        synchronized(lock) {
            val handle = network.networkHandle
            val changed = handle != netHandle || (capsSig != null && capsSig != netCapsSig) || (linkSig != null && linkSig != netLinkSig)
            if (handle != netHandle) {
                netHandle = handle
                netCapsSig = ""
                netLinkSig = ""
            }
            capsSig?.let { netCapsSig = it }
            linkSig?.let { netLinkSig = it }
            if (!changed || state != "running") return
            val now = SystemClock.elapsedRealtime()
            val o = Observation(++seq)
            observed = o
            if (downSince == 0L) downSince = now
            MatrixRustNative.appendDiag("net-recover: network $reason (seq=${o.seq})")
            armLocked(now + SETTLE_MS, now)
        }
    }

    private fun armLocked(fireAt: Long, now: Long) {
        timerJob?.cancel()
        timerJob = scope.launch { runNetTimer(fireAt, now) }
    }

    fun capsSignature(caps: NetworkCapabilities): String {
        val transports = listOf(
            NetworkCapabilities.TRANSPORT_WIFI to "wifi", NetworkCapabilities.TRANSPORT_CELLULAR to "cell",
            NetworkCapabilities.TRANSPORT_ETHERNET to "eth", NetworkCapabilities.TRANSPORT_VPN to "vpn",
        ).filter { caps.hasTransport(it.first) }.joinToString("+") { it.second }
        val capabilities = listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET to "internet", NetworkCapabilities.NET_CAPABILITY_VALIDATED to "validated",
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED to "unmetered",
        ).filter { caps.hasCapability(it.first) }.joinToString("+") { it.second }
        return "$transports/$capabilities"
    }

    fun linkSignature(link: LinkProperties): String =
        "${link.interfaceName}/${link.linkAddresses.map { it.toString() }.sorted()}/${link.dnsServers.map { it.hostAddress }.sorted()}"

    /** The settled change: probe the homeserver, then schedule a restart (or probe again later). */
    suspend fun react() {
        val seq = synchronized(lock) { observed?.seq } ?: return
        val c = MatrixRustNative.client ?: return
        val homeserver = MatrixRustNative.currentSessionSnapshot()?.homeserver ?: return
        val probe = try {
            netTickleOnce(c, homeserver.trimEnd('/') + "/_matrix/client/versions")
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            "error"
        }
        synchronized(lock) {
            if (observed?.seq != seq || state != "running") return
            val now = SystemClock.elapsedRealtime()
            if (probe != "ok") {
                MatrixRustNative.appendDiag("net-recover: homeserver probe $probe (seq=$seq)", Log.WARN)
                armLocked(now + PROBE_RETRY_MS, now)
                return
            }
            // The network change hints the first restart of an episode, which runs at once.
            val wait = if (!hintRestartUsed) 0L else maxOf(0L, lastRestartAt + MIN_RESTART_GAP_MS - now)
            hintRestartUsed = true
            scope.launch { scheduleRestart(wait, seq) }
        }
    }

    fun mayActLocked(): Boolean =
        state == "running" && (restartsInEpisode == 0 || SystemClock.elapsedRealtime() - lastRestartAt >= MIN_RESTART_GAP_MS)

    /** Restarts the current sync service for observation [seq]; a watch logs a restart stuck for 15 s. */
    suspend fun runRestart(seq: Int, job: Job?) {
        if (!RunRestartCheck(seq)()) return
        val started = AtomicBoolean(false)
        val watch = scope.launch(job ?: EmptyCoroutineContext) { runRestartWatch() }
        try {
            MatrixRustNative.clientLifecycleMutex.withLock {
                val svc = MatrixRustNative.syncService ?: return@withLock
                svc.stop()
                startSyncForRestart(svc, RunRestartStarted(started))
            }
        } finally {
            watch.cancel()
        }
        if (!started.get()) return
        val upAt = SystemClock.elapsedRealtime()
        synchronized(lock) { restartsInEpisode++ }
        MatrixRustNative.appendDiag("net-recover: sync restarted (seq=$seq)")
        scope.launch { settleLater(seq, upAt) }
    }

    fun durationBucket(ms: Long): String = when {
        ms < 5_000L -> "lt5s"
        ms < 30_000L -> "lt30s"
        ms < 120_000L -> "lt2m"
        ms < 600_000L -> "lt10m"
        else -> "ge10m"
    }

    fun report(name: String) {
        MatrixRustEvents.shared?.notifyNetRecovery(name)
    }

    fun isCurrentAppSession(s: AppSessionSnapshot): Boolean = MatrixRustNative.sessionMatches(s.userId, s.generation)

    /** The session is current and its sync runs. */
    fun hasLiveSyncFor(s: AppSessionSnapshot): Boolean = isCurrentAppSession(s) && synchronized(lock) { state == "running" }
}
