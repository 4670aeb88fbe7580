package online.meldafen.call

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the backup-upload gate is completed, then returns its [Result].
 */
internal suspend fun waitForBackupUploadDone(
            gate: Ref.ObjectRef<CompletableDeferred<Result<Unit>>>,
        ): Result<Unit> =
            gate.element.await()
