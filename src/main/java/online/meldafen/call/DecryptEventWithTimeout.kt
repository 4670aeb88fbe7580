/*
 * Resolves a React Native promise with one decrypted event, and caps the load at 20 seconds. It
 * snapshots the sync epoch and room list, then hands the work to loadDecryptedEvent. A timeout, a
 * cancellation, or a failure after a newer sync started all resolve with a retry-later map.
 * Rejection happens only when there is no room list or when a failure occurs within the same
 * epoch.
 */
package online.meldafen.call

import com.facebook.react.bridge.Promise
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull
import org.gallarel.rustcomponents.sdk.Room
import org.gallarel.rustcomponents.sdk.TimelineEvent

internal suspend fun decryptEventWithTimeout(
    promise: Promise,
    roomId: String,
    eventId: String,
    mrn: MatrixRustNative
) {
  // The epoch is read before any work starts, so the catch block can tell whether a new sync began
  // during this call.
  val myEpoch = MatrixRustNative.currentSyncEpoch()
  val roomList = MatrixRustNative.currentRoomList()
  if (roomList == null) {
    promise.reject(
        "MATRIX_RUST_NOT_LOGGED_IN", "no roomList (login + startSync first)")
    return
  }
  // Filled by loadDecryptedEvent so finally can destroy these handles even after a timeout or exception.
  val event = Ref.ObjectRef<TimelineEvent>()
  val room = Ref.ObjectRef<Room>()
  try {
    val result =
        withTimeoutOrNull(20000L) {
          loadDecryptedEvent(roomList, roomId, room, eventId, event, myEpoch, mrn)
        }
    if (result == null) {
      android.util.Log.w(
          "MatrixRustNative",
          "decryptEvent timeout room=$roomId event=$eventId")
      promise.resolve(mrn.retryLaterMap("timeout"))
      return
    }
    promise.resolve(result)
  } catch (ce: CancellationException) {
    android.util.Log.i(
        "MatrixRustNative",
        "decryptEvent cancelled room=$roomId event=$eventId")
    promise.resolve(mrn.retryLaterMap("cancelled"))
  } catch (t: Throwable) {
    // A changed sync epoch means a newer sync replaced the one this call started on.
    val superseded = MatrixRustNative.currentSyncEpoch() != myEpoch
    if (superseded) {
      android.util.Log.i(
          "MatrixRustNative",
          "decryptEvent superseded room=$roomId event=$eventId (${mrn.errDetail(t)})")
      promise.resolve(mrn.retryLaterMap("superseded"))
    } else {
      android.util.Log.w(
          "MatrixRustNative",
          "decryptEvent failed room=$roomId event=$eventId: ${mrn.errDetail(t)}")
      promise.reject(
          "MATRIX_RUST_DECRYPT_FAILED",
          "rust-sdk decryptEvent failed: ${mrn.errDetail(t)}",
          t)
    }
  } finally {
    // Each destroy has its own try, so a failure freeing the event still lets the room be freed.
    try { event.element?.destroy() } catch (_: Throwable) {}
    try { room.element?.destroy() } catch (_: Throwable) {}
  }
}
