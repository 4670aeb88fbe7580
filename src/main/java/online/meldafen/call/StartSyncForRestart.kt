package online.meldafen.call

import kotlinx.coroutines.delay
import org.gallarel.rustcomponents.sdk.SyncService

/**
 * Starts [svc], notifies [onStarted], then waits briefly before returning.
 */
internal suspend fun startSyncForRestart(svc: SyncService, onStarted: () -> Unit) {
    svc.start()
    // Runs only after start() returns, so a throwing start skips it.
    onStarted()
    delay(300)
}
