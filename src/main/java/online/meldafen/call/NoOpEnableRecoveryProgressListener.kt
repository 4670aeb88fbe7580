package online.meldafen.call

import org.gallarel.rustcomponents.sdk.EnableRecoveryProgress
import org.gallarel.rustcomponents.sdk.EnableRecoveryProgressListener

/**
 * No-op listener — we don't display a progress UI.
 */
internal class NoOpEnableRecoveryProgressListener : EnableRecoveryProgressListener {
    /**
     * Progress updates are discarded; only the final result is used.
     */
    override fun onUpdate(status: EnableRecoveryProgress) {}
}
