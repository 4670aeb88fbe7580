package online.meldafen.call

/** One aggregated reaction row for a message. */
data class ReactionAgg(
    val key: String,
    val count: Int,
    val mine: Boolean,
)
