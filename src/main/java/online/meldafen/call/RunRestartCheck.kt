/*
 * Approves a restart only while seq is still the observed sequence and mayActLocked agrees,
 * stamping lastRestartAt on approval.
 */
package online.meldafen.call

import android.os.SystemClock

internal class RunRestartCheck(private val seq: Int) : () -> Boolean {
    override fun invoke(): Boolean = synchronized(NetRecovery.lock) {
        val ok = NetRecovery.observed?.seq == seq && NetRecovery.mayActLocked()
        if (ok) NetRecovery.lastRestartAt = SystemClock.elapsedRealtime()
        ok
    }
}
