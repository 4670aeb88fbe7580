/*
 * Suspends until the shared deferred completes, then returns its Boolean result.
 */
package online.meldafen.call

import kotlinx.coroutines.CompletableDeferred

internal class ExistingFetchAwait(private val existing: CompletableDeferred<Boolean>) {
  suspend operator fun invoke(): Boolean = existing.await()
}
