package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import org.gallarel.rustcomponents.sdk.Room
import org.gallarel.rustcomponents.sdk.RoomInfo
import org.gallarel.rustcomponents.sdk.RtcCallIntent
import org.gallarel.rustcomponents.sdk.RtcCallIntentConsensus

/**
 * One room's RTC-call state. Pure data: whether the room has a call, its participants, and the
 * call intent.
 */
data class RoomCallState(
    val hasRoomCall: Boolean,
    val participants: List<String>,
    /** "audio" | "video" once the room has an established intent, else null. */
    val intent: String?,
    /** "none" | "partial" | "full" — how the intent was derived. */
    val intentConsensus: String,
    /** Per-room sequence number. */
    val seq: Long,
) {
    /** Copy with a new seq. */
    fun withSeq(value: Long) = copy(seq = value)

    /** Same seq, new intent/consensus. */
    fun withIntent(value: String?, consensus: String) =
        copy(intent = value, intentConsensus = consensus)

    /** A membership-only snapshot (no intent yet) inherits the previous snapshot's intent and
     *  consensus, if the previous snapshot had an intent. */
    fun inheritingIntentFrom(previous: RoomCallState?): RoomCallState =
        if (!hasRoomCall || intent != null || previous == null) {
            // No call, an intent of its own, or no previous snapshot: kept unchanged.
            this
        } else if (previous.intent == null) {
            this
        } else {
            // Consensus is copied along with the intent so the pair stays consistent; participants
            // and seq stay this snapshot's own.
            copy(intent = previous.intent, intentConsensus = previous.intentConsensus)
        }

    /** Semantic equality for change detection — seq (ordering metadata) excluded. */
    fun sameFieldsAs(other: RoomCallState) =
        hasRoomCall == other.hasRoomCall &&
            participants == other.participants &&
            intent == other.intent &&
            intentConsensus == other.intentConsensus

    /**
     * Write the snapshot fields into [map]; other keys in the map are left as they are.
     */
    fun fillInto(map: WritableMap) {
        map.putBoolean("hasRoomCall", hasRoomCall)
        map.putArray("activeRoomCallParticipants", Arguments.createArray().apply { participants.forEach { pushString(it) } })
        // putNull keeps the key present, so a reused map never keeps an older intent.
        if (intent == null) map.putNull("callIntent") else map.putString("callIntent", intent)
        map.putString("callIntentConsensus", intentConsensus)
        // WritableMap has no long type, so seq travels as a double; it stays exact up to 2^53.
        map.putDouble("callStateSeq", seq.toDouble())
    }

    /** Event body: the state fields plus the target room. */
    fun eventBody(roomId: String): WritableMap =
        Arguments.createMap().apply {
            fillInto(this)
            putString("roomId", roomId)
        }

    companion object {
        /** No membership and no intent. */
        val EMPTY = RoomCallState(hasRoomCall = false, participants = emptyList(), intent = null, intentConsensus = "none", seq = 0)

        fun from(room: Room): RoomCallState {
            // A Room-based snapshot never carries an intent; inheritingIntentFrom can supply one
            // later.
            if (!room.hasActiveRoomCall()) return EMPTY
            return RoomCallState(
                hasRoomCall = true,
                participants = room.activeRoomCallParticipants(),
                intent = null,
                intentConsensus = "none",
                seq = 0,
            )
        }

        fun from(info: RoomInfo): RoomCallState {
            // Any consensus other than Full or Partial yields a null intent and "none".
            val (intent, consensus) = when (val c = info.activeRoomCallConsensusIntent) {
                is RtcCallIntentConsensus.Full -> intentName(c.v1) to "full"
                is RtcCallIntentConsensus.Partial -> intentName(c.intent) to "partial"
                else -> null to "none"
            }
            // seq is always 0 here; callers assign the real value with withSeq.
            return RoomCallState(
                hasRoomCall = info.hasRoomCall,
                participants = info.activeRoomCallParticipants,
                intent = intent,
                intentConsensus = consensus,
                seq = 0,
            )
        }

        private fun intentName(intent: RtcCallIntent): String = when (intent) {
            RtcCallIntent.AUDIO -> "audio"
            RtcCallIntent.VIDEO -> "video"
        }
    }
}
