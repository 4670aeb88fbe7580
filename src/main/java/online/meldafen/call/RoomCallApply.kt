package online.meldafen.call

/**
 * What happened when a newer state snapshot was offered for a room.
 */
sealed class RoomCallApply {
    /** Offered snapshot was not newer: nothing happened. */
    object Superseded : RoomCallApply()

    /** Newer snapshot, but identical semantic state: emit nothing. */
    object Unchanged : RoomCallApply()

    /** Newer snapshot adopted and state changed: emit [report]. */
    data class Applied(val report: RoomCallReport) : RoomCallApply()

    /** No entry for the room yet. */
    object Missing : RoomCallApply()
}
