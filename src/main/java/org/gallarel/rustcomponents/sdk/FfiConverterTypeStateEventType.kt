package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

/**
 * Encodes StateEventType as a 4-byte tag from 1 to 26. Only Custom, tag 26, carries a payload: its
 * string value follows the tag.
 */
public object FfiConverterTypeStateEventType: FfiConverterRustBuffer<StateEventType> {
    override fun read(buf: ByteBuffer): StateEventType {
        // Tags are wire values, not positions to be tidied. Inserting, removing or renumbering a
        // branch shifts the meaning of every later tag unless write and the other side of the
        // buffer change identically.
        return when(buf.getInt()) {
            1 -> StateEventType.BeaconInfo
            2 -> StateEventType.CallMember
            3 -> StateEventType.MemberHints
            4 -> StateEventType.PolicyRuleRoom
            5 -> StateEventType.PolicyRuleServer
            6 -> StateEventType.PolicyRuleUser
            7 -> StateEventType.RoomAvatar
            8 -> StateEventType.RoomCanonicalAlias
            9 -> StateEventType.RoomCreate
            10 -> StateEventType.RoomEncryption
            11 -> StateEventType.RoomGuestAccess
            12 -> StateEventType.RoomHistoryVisibility
            13 -> StateEventType.RoomImagePack
            14 -> StateEventType.RoomJoinRules
            // RoomMemberEvent is 15 and RoomLanguage 16, so the numbering does not follow the
            // names alphabetically. Keep these exact values when editing.
            15 -> StateEventType.RoomMemberEvent
            16 -> StateEventType.RoomLanguage
            17 -> StateEventType.RoomName
            18 -> StateEventType.RoomPinnedEvents
            19 -> StateEventType.RoomPowerLevels
            20 -> StateEventType.RoomServerAcl
            21 -> StateEventType.RoomThirdPartyInvite
            22 -> StateEventType.RoomTombstone
            23 -> StateEventType.RoomTopic
            24 -> StateEventType.SpaceChild
            25 -> StateEventType.SpaceParent
            // This is the only variant that consumes bytes after the tag. A truncated string here
            // fails inside FfiConverterString.read.
            26 -> StateEventType.Custom(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * This must match what write emits for the same value. For example, Custom with a string
     * needing N bytes takes 4 + N, and every other variant takes 4.
     */
    override fun allocationSize(value: StateEventType) = when(value) {
            is StateEventType.BeaconInfo -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.CallMember -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.MemberHints -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.PolicyRuleRoom -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.PolicyRuleServer -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.PolicyRuleUser -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomAvatar -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomCanonicalAlias -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomCreate -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomEncryption -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomGuestAccess -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomHistoryVisibility -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomImagePack -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomJoinRules -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomMemberEvent -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomLanguage -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomName -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomPinnedEvents -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomPowerLevels -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomServerAcl -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomThirdPartyInvite -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomTombstone -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.RoomTopic -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.SpaceChild -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.SpaceParent -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventType.Custom -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.value)
            )
    }

    /**
     * Each tag written here must equal the one read maps back to the same variant. A mismatch
     * silently turns one event type into another on a round trip.
     */
    override fun write(value: StateEventType, buf: ByteBuffer) {
        when(value) {
            is StateEventType.BeaconInfo -> {
                buf.putInt(1)
                Unit
            }
            is StateEventType.CallMember -> {
                buf.putInt(2)
                Unit
            }
            is StateEventType.MemberHints -> {
                buf.putInt(3)
                Unit
            }
            is StateEventType.PolicyRuleRoom -> {
                buf.putInt(4)
                Unit
            }
            is StateEventType.PolicyRuleServer -> {
                buf.putInt(5)
                Unit
            }
            is StateEventType.PolicyRuleUser -> {
                buf.putInt(6)
                Unit
            }
            is StateEventType.RoomAvatar -> {
                buf.putInt(7)
                Unit
            }
            is StateEventType.RoomCanonicalAlias -> {
                buf.putInt(8)
                Unit
            }
            is StateEventType.RoomCreate -> {
                buf.putInt(9)
                Unit
            }
            is StateEventType.RoomEncryption -> {
                buf.putInt(10)
                Unit
            }
            is StateEventType.RoomGuestAccess -> {
                buf.putInt(11)
                Unit
            }
            is StateEventType.RoomHistoryVisibility -> {
                buf.putInt(12)
                Unit
            }
            is StateEventType.RoomImagePack -> {
                buf.putInt(13)
                Unit
            }
            is StateEventType.RoomJoinRules -> {
                buf.putInt(14)
                Unit
            }
            is StateEventType.RoomMemberEvent -> {
                buf.putInt(15)
                Unit
            }
            is StateEventType.RoomLanguage -> {
                buf.putInt(16)
                Unit
            }
            is StateEventType.RoomName -> {
                buf.putInt(17)
                Unit
            }
            is StateEventType.RoomPinnedEvents -> {
                buf.putInt(18)
                Unit
            }
            is StateEventType.RoomPowerLevels -> {
                buf.putInt(19)
                Unit
            }
            is StateEventType.RoomServerAcl -> {
                buf.putInt(20)
                Unit
            }
            is StateEventType.RoomThirdPartyInvite -> {
                buf.putInt(21)
                Unit
            }
            is StateEventType.RoomTombstone -> {
                buf.putInt(22)
                Unit
            }
            is StateEventType.RoomTopic -> {
                buf.putInt(23)
                Unit
            }
            is StateEventType.SpaceChild -> {
                buf.putInt(24)
                Unit
            }
            is StateEventType.SpaceParent -> {
                buf.putInt(25)
                Unit
            }
            is StateEventType.Custom -> {
                // The tag comes before the string, the same order read consumes them in.
                buf.putInt(26)
                FfiConverterString.write(value.value, buf)
                Unit
            }
        }
    }
}
