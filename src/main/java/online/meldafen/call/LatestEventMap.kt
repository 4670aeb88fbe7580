package online.meldafen.call

import com.facebook.react.bridge.WritableMap
import org.gallarel.rustcomponents.sdk.RoomList

/**
 * Resolves one room id to its latest-event [WritableMap], or `null` if any step throws, so one bad
 * id does not fail the others fetched alongside it in [latestEventsBatch].
 */
internal suspend fun MatrixRustNative.latestEventMap(
    rl: RoomList,
    id: String,
): WritableMap? =
    try {
        // Both the room lookup and the latest-event read can throw; either yields null for this id
        // only.
        val info = rl.room(id).latestEvent()
        latestEventToWritableMap(id, info)
    } catch (_: Throwable) {
        null
    }
