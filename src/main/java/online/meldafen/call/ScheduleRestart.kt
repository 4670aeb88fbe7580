package online.meldafen.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** Waits [wait] ms, then runs [NetRecovery.runRestart] for [seq] with this coroutine's job. */
internal suspend fun CoroutineScope.scheduleRestart(wait: Long, seq: Int) {
    // wait is in milliseconds; zero or negative runs the restart at once.
    delay(wait)
    NetRecovery.runRestart(seq, coroutineContext[Job])
}
