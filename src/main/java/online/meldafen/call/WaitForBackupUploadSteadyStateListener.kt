package online.meldafen.call

import org.gallarel.rustcomponents.sdk.BackupSteadyStateListener
import org.gallarel.rustcomponents.sdk.BackupUploadState

/** Backup steady-state listener that ignores the status updates. */
class WaitForBackupUploadSteadyStateListener : BackupSteadyStateListener {
        /**
         * Every status update is discarded, and no progress is tracked.
         */
        override fun onUpdate(status: BackupUploadState) = Unit
    }
