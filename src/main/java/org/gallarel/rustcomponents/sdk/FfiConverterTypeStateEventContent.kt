package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

/**
 * Encodes StateEventContent as a 4-byte tag from 1 to 20, followed by the variant's fields. Only
 * RoomMemberContent and RoomTopic carry data; every other variant is the tag alone.
 */
public object FfiConverterTypeStateEventContent: FfiConverterRustBuffer<StateEventContent> {
    override fun read(buf: ByteBuffer): StateEventContent {
        // getInt throws BufferUnderflowException if fewer than four bytes remain. An unknown tag
        // throws rather than being skipped, because the size of an unknown variant's fields cannot
        // be known, so the rest of the buffer could not be read.
        return when(buf.getInt()) {
            1 -> StateEventContent.PolicyRuleRoom
            2 -> StateEventContent.PolicyRuleServer
            3 -> StateEventContent.PolicyRuleUser
            4 -> StateEventContent.RoomAvatar
            5 -> StateEventContent.RoomCanonicalAlias
            6 -> StateEventContent.RoomCreate
            7 -> StateEventContent.RoomEncryption
            8 -> StateEventContent.RoomGuestAccess
            9 -> StateEventContent.RoomHistoryVisibility
            10 -> StateEventContent.RoomJoinRules
            // Fields are read in the same order write puts them: the userId string first, then the
            // membership state. Swapping them here or in write would misread every following byte.
            11 -> StateEventContent.RoomMemberContent(
                FfiConverterString.read(buf),
                FfiConverterTypeMembershipState.read(buf),
                )
            // These numbers are separate from the ones in FfiConverterTypeStateEventType. RoomName
            // is 12 here but 17 there, so a tag from one converter must never be decoded with the
            // other.
            12 -> StateEventContent.RoomName
            13 -> StateEventContent.RoomPinnedEvents
            14 -> StateEventContent.RoomPowerLevels
            15 -> StateEventContent.RoomServerAcl
            16 -> StateEventContent.RoomThirdPartyInvite
            17 -> StateEventContent.RoomTombstone
            18 -> StateEventContent.RoomTopic(
                FfiConverterString.read(buf),
                )
            19 -> StateEventContent.SpaceChild
            20 -> StateEventContent.SpaceParent
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * This must equal the number of bytes write produces for the same value, or the buffer it
     * sizes is too small or too large. For example, a RoomTopic whose topic needs N bytes takes 4
     * + N, and a variant without fields takes exactly 4.
     */
    override fun allocationSize(value: StateEventContent) = when(value) {
            is StateEventContent.PolicyRuleRoom -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.PolicyRuleServer -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.PolicyRuleUser -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomAvatar -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomCanonicalAlias -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomCreate -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomEncryption -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomGuestAccess -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomHistoryVisibility -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomJoinRules -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomMemberContent -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.userId)
                + FfiConverterTypeMembershipState.allocationSize(value.membershipState)
            )
            is StateEventContent.RoomName -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomPinnedEvents -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomPowerLevels -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomServerAcl -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomThirdPartyInvite -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomTombstone -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.RoomTopic -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.topic)
            )
            is StateEventContent.SpaceChild -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is StateEventContent.SpaceParent -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
    }

    /**
     * Each tag written here must be the one read maps back to the same variant. Otherwise a round
     * trip returns a different kind of content without any error.
     */
    override fun write(value: StateEventContent, buf: ByteBuffer) {
        when(value) {
            is StateEventContent.PolicyRuleRoom -> {
                buf.putInt(1)
                Unit
            }
            is StateEventContent.PolicyRuleServer -> {
                buf.putInt(2)
                Unit
            }
            is StateEventContent.PolicyRuleUser -> {
                buf.putInt(3)
                Unit
            }
            is StateEventContent.RoomAvatar -> {
                buf.putInt(4)
                Unit
            }
            is StateEventContent.RoomCanonicalAlias -> {
                buf.putInt(5)
                Unit
            }
            is StateEventContent.RoomCreate -> {
                buf.putInt(6)
                Unit
            }
            is StateEventContent.RoomEncryption -> {
                buf.putInt(7)
                Unit
            }
            is StateEventContent.RoomGuestAccess -> {
                buf.putInt(8)
                Unit
            }
            is StateEventContent.RoomHistoryVisibility -> {
                buf.putInt(9)
                Unit
            }
            is StateEventContent.RoomJoinRules -> {
                buf.putInt(10)
                Unit
            }
            is StateEventContent.RoomMemberContent -> {
                // userId is written before membershipState, matching the read order.
                buf.putInt(11)
                FfiConverterString.write(value.userId, buf)
                FfiConverterTypeMembershipState.write(value.membershipState, buf)
                Unit
            }
            is StateEventContent.RoomName -> {
                buf.putInt(12)
                Unit
            }
            is StateEventContent.RoomPinnedEvents -> {
                buf.putInt(13)
                Unit
            }
            is StateEventContent.RoomPowerLevels -> {
                buf.putInt(14)
                Unit
            }
            is StateEventContent.RoomServerAcl -> {
                buf.putInt(15)
                Unit
            }
            is StateEventContent.RoomThirdPartyInvite -> {
                buf.putInt(16)
                Unit
            }
            is StateEventContent.RoomTombstone -> {
                buf.putInt(17)
                Unit
            }
            is StateEventContent.RoomTopic -> {
                // The tag comes first and the topic string follows it directly, as read expects.
                buf.putInt(18)
                FfiConverterString.write(value.topic, buf)
                Unit
            }
            is StateEventContent.SpaceChild -> {
                buf.putInt(19)
                Unit
            }
            is StateEventContent.SpaceParent -> {
                buf.putInt(20)
                Unit
            }
        }
    }
}
