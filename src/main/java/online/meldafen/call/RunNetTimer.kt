package online.meldafen.call

import kotlinx.coroutines.delay

/** Waits until [fireAt] (measured from [now]), then calls [NetRecovery.react]. */
internal suspend fun runNetTimer(fireAt: Long, now: Long) {
    // A fireAt at or before now gives a non-positive delay, which returns at once.
    delay(fireAt - now)
    NetRecovery.react()
}
