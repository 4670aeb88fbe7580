/*
 * Turns a matrix SDK Room into an immutable snapshot and then into a React Native map for the JS
 * side. The companion's from reads every room field once, mapping the encryption enum to a string
 * and copying each hero into a HeroSnapshot. toWritableMap then writes these values under fixed
 * keys, and the heroes become an array of maps.
 */
package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.gallarel.rustcomponents.sdk.Room
import uniffi.matrix_sdk_base.EncryptionState

data class RoomInfoSnapshot(
    val id: String,
    val displayName: String?,
    val avatarUrl: String?,
    val topic: String?,
    val canonicalAlias: String?,
    val joinedMembersCount: Long,
    val activeMembersCount: Long,
    val invitedMembersCount: Long,
    val isSpace: Boolean,
    val isPublic: Boolean?,
    val encryptionState: String,
    val heroes: List<HeroSnapshot>
) {
    companion object {
        fun from(room: Room): RoomInfoSnapshot {
            // The when is used as a value, so it must cover every EncryptionState constant; a new
            // constant would stop this from compiling until it gets its own string.
            val encryption = when (room.encryptionState()) {
                EncryptionState.ENCRYPTED -> "encrypted"
                EncryptionState.NOT_ENCRYPTED -> "notEncrypted"
                EncryptionState.UNKNOWN -> "unknown"
            }

            // Heroes keep the order the SDK returns them in; an empty list gives an empty heroes
            // array later.
            val heroes = room.heroes().map { hero ->
                HeroSnapshot(
                    userId = hero.userId,
                    displayName = hero.displayName,
                    avatarUrl = hero.avatarUrl
                )
            }

            return RoomInfoSnapshot(
                id = room.id(),
                displayName = room.displayName(),
                avatarUrl = room.avatarUrl(),
                topic = room.topic(),
                canonicalAlias = room.canonicalAlias(),
                joinedMembersCount = room.joinedMembersCount().toLong(),
                activeMembersCount = room.activeMembersCount().toLong(),
                invitedMembersCount = room.invitedMembersCount().toLong(),
                isSpace = room.isSpace(),
                isPublic = room.isPublic(),
                encryptionState = encryption,
                heroes = heroes
            )
        }
    }

    /**
     * Builds a fresh map on each call, so the caller owns it; nullable strings are passed straight
     * to putString.
     */
    fun toWritableMap(): WritableMap {
        val map: WritableMap = Arguments.createMap()
        map.putString("id", id)
        map.putString("displayName", displayName)
        map.putString("avatarUrl", avatarUrl)
        map.putString("topic", topic)
        map.putString("canonicalAlias", canonicalAlias)
        // The counts are held as Long but written with putInt after toInt().
        map.putInt("joinedMembersCount", joinedMembersCount.toInt())
        map.putInt("activeMembersCount", activeMembersCount.toInt())
        map.putInt("invitedMembersCount", invitedMembersCount.toInt())
        map.putBoolean("isSpace", isSpace)
        // putBoolean needs a non-null value, so a null isPublic is written as an explicit null and
        // the key still exists for JS.
        if (isPublic == null) map.putNull("isPublic") else map.putBoolean("isPublic", isPublic)
        map.putString("encryptionState", encryptionState)

        // Each hero map uses the same three keys as HeroSnapshot.
        val heroesArray: WritableArray = Arguments.createArray()
        for (hero in heroes) {
            val heroMap = Arguments.createMap()
            heroMap.putString("userId", hero.userId)
            heroMap.putString("displayName", hero.displayName)
            heroMap.putString("avatarUrl", hero.avatarUrl)
            heroesArray.pushMap(heroMap)
        }
        map.putArray("heroes", heroesArray)
        return map
    }
}
