/*
 * Room and event are stored in the caller's Ref holders as soon as each is fetched, so the caller
 * can still reach them after a throw or a retry-later result.
 */
package online.meldafen.call

import com.facebook.react.bridge.WritableMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Semaphore
import org.gallarel.rustcomponents.sdk.Room
import org.gallarel.rustcomponents.sdk.RoomList
import org.gallarel.rustcomponents.sdk.TimelineEvent

/**
 * Room lookup and event load, serialized through [MatrixRustNative.decryptEventGate].
 * Returns a retry-later map when the sync epoch changed while loading.
 */
internal suspend fun loadDecryptedEvent(
  rl: RoomList,
  roomId: String,
  room: Ref.ObjectRef<Room>,
  eventId: String,
  ev: Ref.ObjectRef<TimelineEvent>,
  myEpoch: Long,
  mrn: MatrixRustNative,
): WritableMap {
  val gate: Semaphore = MatrixRustNative.decryptEventGate
  // Acquired outside try, so release runs only after a successful acquire.
  gate.acquire()
  try {
    val r = rl.room(roomId); room.element = r
    val t = r.loadOrFetchEvent(eventId); ev.element = t
    // The epoch is checked after loading, so a sync restart during the fetch discards the result.
    return if (MatrixRustNative.currentSyncEpoch() != myEpoch) {
      mrn.retryLaterMap("superseded")
    } else {
      mrn.decryptedEventToMap(t)
    }
  } finally {
    gate.release()
  }
}
