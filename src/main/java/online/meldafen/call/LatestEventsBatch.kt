package online.meldafen.call

import com.facebook.react.bridge.WritableMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.gallarel.rustcomponents.sdk.RoomList

/**
 * Fetches the latest-event maps for a chunk of room ids concurrently and returns one `WritableMap?`
 * per input id, in input order (`null` where that id's fetch failed).
 */
internal suspend fun MatrixRustNative.latestEventsBatch(
    chunk: List<String>,
    rl: RoomList,
): List<WritableMap?> =
    coroutineScope {
        // Each id runs in its own child coroutine, and awaitAll keeps input order. latestEventMap
        // returns null rather than throwing, so siblings keep running.
        chunk
            .map { id -> async { latestEventMap(rl, id) } }
            .awaitAll()
    }
