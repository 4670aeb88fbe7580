/*
 * A minute after recovery, ends the open outage episode if seq is still observed and sync is
 * running, then logs and reports its summary.
 */
package online.meldafen.call

import kotlinx.coroutines.delay

internal suspend fun settleLater(seq: Int, upAt: Long) {
    delay(60_000L)
    val s = synchronized(NetRecovery.lock) {
        if (NetRecovery.observed?.seq != seq || NetRecovery.state != "running" || NetRecovery.downSince == 0L) {
            return@synchronized null
        }
        val duration = upAt - NetRecovery.downSince
        // Restart count picks the tag suffix: 0 gives self, 1 gives one, 2 or more gives many.
        val n = NetRecovery.restartsInEpisode
        NetRecovery.downSince = 0L
        NetRecovery.restartsInEpisode = 0
        NetRecovery.hintRestartUsed = false
        "down-end:${NetRecovery.durationBucket(duration)}:${if (n > 1) "many" else if (n == 1) "one" else "self"}"
    }
    s ?: return
    MatrixRustNative.appendDiag("net-recover: sync снова работает ($s)")
    NetRecovery.report(s)
}
