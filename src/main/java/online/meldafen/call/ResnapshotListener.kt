package online.meldafen.call

import kotlin.jvm.internal.Ref
import org.gallarel.rustcomponents.sdk.RoomSendQueueUpdate
import org.gallarel.rustcomponents.sdk.SendQueueRoomUpdateListener

// Collects the transaction ids of new local events per room until done is set.
internal class ResnapshotListener(
  private val lock: Any,
  private val done: Ref.BooleanRef,
  private val got: HashMap<String, HashSet<String>>,
) : SendQueueRoomUpdateListener {
  override fun onUpdate(roomId: String, update: RoomSendQueueUpdate) {
    // Only NewLocalEvent updates are recorded; all other update kinds are ignored.
    if (update is RoomSendQueueUpdate.NewLocalEvent) synchronized(lock) {
      // Once done is set under the same lock, later updates are dropped and the map stops
      // changing.
      if (!done.element) {
        // A set per room, so a repeated transaction id is kept once.
        val s = got.getOrPut(roomId) { HashSet() }
        s.add(update.transactionId)
      }
    }
  }
}
