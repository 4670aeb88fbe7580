// Stand-in for the Rust SDK's notification client (NotificationClient, NotificationStatus): resolves a
// pushed event id to the event stored on the in-memory homeserver, decrypted with the device's room
// keys, with its sender and room as the notification shows them; the user's own events are filtered out.
package org.gallarel.rustcomponents.sdk

sealed class NotificationProcessSetup {
    object MultipleProcesses : NotificationProcessSetup()
}

data class NotificationItem(
    val event: TimelineEvent,
    val senderDisplayName: String?,
    val senderAvatarUrl: String?,
    val roomDisplayName: String,
    val roomJoinedMembersCount: ULong,
    val isEncrypted: Boolean,
    val hasMention: Boolean,
)

sealed class NotificationStatus {
    data class Event(val item: NotificationItem) : NotificationStatus()
    object EventNotFound : NotificationStatus()
    object EventFilteredOut : NotificationStatus()

    fun destroy() {
        if (this is Event) item.event.destroy()
    }
}

class NotificationClient internal constructor(private val client: Client) {
    suspend fun getNotification(roomId: String, eventId: String): NotificationStatus {
        val room = client.getRoom(roomId) ?: return NotificationStatus.EventNotFound
        val event = try {
            room.loadOrFetchEvent(eventId)
        } catch (e: ClientException) {
            // Only a missing event is "not found"; other failures (an unknown token …) reach the caller.
            if (e.message?.startsWith("M_NOT_FOUND") != true) throw e
            return NotificationStatus.EventNotFound
        }
        val me = client.userId()
        if (event.senderId() == me) return NotificationStatus.EventFilteredOut
        val member = room.heroes().firstOrNull { it.userId == event.senderId() }
        val body = event.contentJson()?.let { org.json.JSONObject(it) }
        val mention = body?.optJSONObject("m.mentions")?.optJSONArray("user_ids")?.let { a -> (0 until a.length()).any { a.getString(it) == me } } == true ||
            body?.optString("body")?.contains(me) == true
        return NotificationStatus.Event(
            NotificationItem(
                event, member?.displayName, member?.avatarUrl, room.displayName() ?: roomId, room.joinedMembersCount(),
                room.encryptionState() == uniffi.matrix_sdk_base.EncryptionState.ENCRYPTED, mention,
            ),
        )
    }

    fun destroy() {}
}
