/*
 * Fetches an unfiltered target event with the Client in the triple's first slot; the SyncService
 * and Long go unused.
 */
package online.meldafen.call

import com.facebook.react.bridge.WritableMap
import org.gallarel.rustcomponents.sdk.Client
import org.gallarel.rustcomponents.sdk.SyncService

internal suspend fun unfilteredTargetFromAlive(
    mrn: MatrixRustNative,
    alive: Triple<Client, SyncService, Long>,
    roomId: String,
    eventId: String
): WritableMap = mrn.fetchUnfilteredTarget(alive.first, roomId, eventId)
