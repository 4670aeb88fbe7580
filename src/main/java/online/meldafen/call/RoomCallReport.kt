package online.meldafen.call

/**
 * Result of a re-read: the freshly computed [state] plus [changed] — whether it differs
 * from what was held before.
 */
data class RoomCallReport(
    val roomId: String,
    val state: RoomCallState,
    val changed: Boolean,
)
