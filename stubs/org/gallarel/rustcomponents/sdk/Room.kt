// Stand-in for the Rust SDK's room (org.gallarel.rustcomponents.sdk.Room and its records): name,
// topic, members, heroes, encryption and call state computed from the room's state on the in-memory
// homeserver; receipts, raw and state events sent to it; single events loaded and decrypted with the
// device's room keys; typing notifications delivered to subscribers while the sync runs.
package org.gallarel.rustcomponents.sdk

import org.json.JSONObject
import uniffi.matrix_sdk_base.EncryptionState

data class Hero(val userId: String, val displayName: String?, val avatarUrl: String?)

enum class ReceiptType { READ }

enum class RtcCallIntent { AUDIO, VIDEO }

sealed class RtcCallIntentConsensus {
    object None : RtcCallIntentConsensus()
    data class Full(val v1: RtcCallIntent) : RtcCallIntentConsensus()
    data class Partial(val intent: RtcCallIntent) : RtcCallIntentConsensus()
}

data class RoomInfo(
    val hasRoomCall: Boolean,
    val activeRoomCallParticipants: List<String>,
    val activeRoomCallConsensusIntent: RtcCallIntentConsensus,
)

/** A room's latest event as the room list shows it. */
sealed class LatestEventValue {
    object None : LatestEventValue()
    data class Remote(
        val timestamp: ULong,
        val sender: String,
        val isOwn: Boolean,
        val profile: ProfileDetails,
        val content: TimelineItemContent,
    ) : LatestEventValue()
}

/** One event loaded on its own; its content is the decrypted JSON, or null when it cannot be decrypted. */
class TimelineEvent internal constructor(
    private val eventId: String,
    private val senderId: String,
    private val timestamp: ULong,
    private val eventType: String,
    private val content: String?,
) {
    fun eventId() = eventId
    fun senderId() = senderId
    fun timestamp() = timestamp
    fun eventType() = eventType
    fun contentJson() = content
    /**
     * Does nothing here, so the event stays readable afterwards; in the Rust SDK's bindings,
     * destroy frees the native event object.
     */
    fun destroy() {}
}

interface TypingNotificationsListener {
    fun call(typingUserIds: List<String>)
}

class Room internal constructor(private val client: Client, private val roomId: String) {
    private val server get() = client.server

    private fun <T> read(block: (ServerRoom) -> T): T = synchronized(client.lock) { block(server.room(roomId)) }

    fun id(): String = roomId

    fun displayName(): String? = read { r ->
        r.stateContent("m.room.name")?.optString("name")?.takeIf { it.isNotEmpty() }
            ?: r.stateContent("m.room.canonical_alias")?.optString("alias")?.takeIf { it.isNotEmpty() }
            ?: heroesOf(r).joinToString(", ") { it.displayName ?: it.userId }.ifEmpty { "Empty Room" }
    }

    fun avatarUrl(): String? = read { it.stateContent("m.room.avatar")?.optString("url")?.takeIf { u -> u.isNotEmpty() } }

    fun topic(): String? = read { it.stateContent("m.room.topic")?.optString("topic")?.takeIf { t -> t.isNotEmpty() } }

    fun canonicalAlias(): String? = read { it.stateContent("m.room.canonical_alias")?.optString("alias")?.takeIf { a -> a.isNotEmpty() } }

    fun joinedMembersCount(): ULong = read { it.joinedMembers().size.toULong() }

    fun invitedMembersCount(): ULong = read { it.members("invite").size.toULong() }

    fun activeMembersCount(): ULong = read { (it.joinedMembers().size + it.members("invite").size).toULong() }

    fun isSpace(): Boolean = read { it.stateContent("m.room.create")?.optString("type") == "m.space" }

    fun isPublic(): Boolean? = read { r -> r.stateContent("m.room.join_rules")?.let { it.optString("join_rule") == "public" } }

    fun encryptionState(): EncryptionState = read { if (it.isEncrypted()) EncryptionState.ENCRYPTED else EncryptionState.NOT_ENCRYPTED }

    fun heroes(): List<Hero> = read { heroesOf(it) }

    private fun heroesOf(r: ServerRoom): List<Hero> {
        val me = client.userId()
        return (r.joinedMembers() + r.members("invite")).filter { it != me }.take(5).map { u ->
            val c = r.stateContent("m.room.member", u)
            Hero(u, c?.optString("displayname")?.takeIf { it.isNotEmpty() }, c?.optString("avatar_url")?.takeIf { it.isNotEmpty() })
        }
    }

    /** The joined members with a live call membership, and the intents they announced. */
    private fun callMembers(r: ServerRoom): List<Pair<String, String?>> =
        r.state.filterKeys { it.first == "org.matrix.msc3401.call.member" }.values
            .filter { it.content.length() > 0 && r.membership(it.sender) == "join" }
            .map { it.sender to it.content.optString("m.call.intent").takeIf { i -> i.isNotEmpty() } }
            .distinctBy { it.first }

    fun hasActiveRoomCall(): Boolean = read { callMembers(it).isNotEmpty() }

    fun activeRoomCallParticipants(): List<String> = read { r -> callMembers(r).map { it.first } }

    suspend fun roomInfo(): RoomInfo = read { r ->
        val members = callMembers(r)
        val intents = members.mapNotNull { m -> m.second?.let { if (it == "video") RtcCallIntent.VIDEO else RtcCallIntent.AUDIO } }
        val consensus = when {
            intents.isEmpty() -> RtcCallIntentConsensus.None
            intents.size == members.size && intents.distinct().size == 1 -> RtcCallIntentConsensus.Full(intents[0])
            else -> RtcCallIntentConsensus.Partial(intents.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key)
        }
        RoomInfo(members.isNotEmpty(), members.map { it.first }, consensus)
    }

    suspend fun loadOrFetchEvent(eventId: String): TimelineEvent = client.request { _, d ->
        val ev = server.room(roomId).events.firstOrNull { it.eventId == eventId } ?: throw ClientException("M_NOT_FOUND: event $eventId not found")
        val clear = ev.sessionId == null || ev.sessionId in d.roomKeys
        TimelineEvent(
            ev.eventId, ev.sender, ev.ts.toULong(),
            if (clear) ev.type else "m.room.encrypted",
            if (clear) ev.toJson().getJSONObject("content").toString() else null,
        )
    }

    suspend fun latestEvent(): LatestEventValue = client.request { acc, d ->
        val r = server.room(roomId)
        val ev = r.events.lastOrNull { visibleInTimeline(it, null) } ?: return@request LatestEventValue.None
        val item = buildTimelineItem(server, r, ev, acc, d, trackReceipts = false)
        LatestEventValue.Remote(item.timestamp, item.sender, item.isOwn, item.senderProfile, item.content)
    }

    /**
     * The receiptType argument is never read. The stub always stores a plain read receipt on the
     * latest visible event, while the Rust SDK sends whichever receipt type it is given.
     */
    suspend fun markAsRead(receiptType: ReceiptType) {
        client.request { acc, _ ->
            val r = server.room(roomId)
            val last = r.events.lastOrNull { visibleInTimeline(it, null) } ?: return@request
            r.receipts[acc.userId] = last.eventId to server.now()
            server.changed()
        }
    }

    /** The next encrypted message of this device starts a new room key. */
    suspend fun discardRoomKey() {
        client.request { acc, d -> server.room(roomId).outboundSessions.remove(acc.userId + "|" + d.deviceId) }
    }

    suspend fun sendRaw(eventType: String, content: String) {
        client.request { acc, d ->
            server.postLocked(server.room(roomId), acc, d, eventType, JSONObject(content), null, null)
            server.changed()
            client.poke(fromServer = false)
        }
    }

    suspend fun sendStateEventRaw(eventType: String, stateKey: String, content: String): String = client.request { acc, d ->
        val ev = server.postLocked(server.room(roomId), acc, d, eventType, JSONObject(content), stateKey, null)
        server.changed()
        client.poke(fromServer = false)
        ev.eventId
    }

    suspend fun timeline(): Timeline = Timeline(client, roomId, threadRoot = null, trackReceipts = true)

    /**
     * Only focus and trackReadReceipts are used. The filter, internalIdPrefix, dateDividerMode and
     * reportUtds fields are ignored here, while the Rust SDK's timeline applies them.
     */
    suspend fun timelineWithConfiguration(configuration: TimelineConfiguration): Timeline =
        Timeline(
            client, roomId,
            threadRoot = (configuration.focus as? TimelineFocus.Thread)?.rootEventId,
            trackReceipts = configuration.trackReadReceipts != uniffi.matrix_sdk_ui.TimelineReadReceiptTracking.DISABLED,
        )

    /** [listener] gets the user ids typing in this room (the own user left out) whenever they change. */
    suspend fun subscribeToTypingNotifications(listener: TypingNotificationsListener): TaskHandle {
        val sub = Client.TypingSub(roomId, listener)
        synchronized(client.lock) {
            client.typingSubs.add(sub)
            client.poke()
        }
        return TaskHandle { synchronized(client.lock) { client.typingSubs.remove(sub) } }
    }

    /**
     * Does nothing in this stub, so the room stays usable after it; in the Rust SDK's bindings,
     * destroy frees the native room object.
     */
    fun destroy() {}
}
