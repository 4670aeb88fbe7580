// Stand-in for the Rust SDK's bindings: the types that only the vendored FfiConverter* files use
// (search results, filters, gallery items, spaces, state and event types) and the element converters
// they call. The SDK's own definitions are not known here; each type holds what its name says and its
// converter writes exactly that, tag-first for variants, so a written value reads back equal.
package org.gallarel.rustcomponents.sdk

import java.nio.ByteBuffer

// ---------- shapes fixed by the vendored converters ----------

data class GlobalSearchResult(val roomId: String, val result: RoomSearchResult)

/** A search in progress on the library's side, reached through its handle. */
class GlobalSearchIterator(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, private val handle: Long) {
    fun uniffiCloneHandle(): Long = handle
    override fun equals(other: Any?) = other is GlobalSearchIterator && other.handle == handle
    override fun hashCode() = handle.hashCode()
}

sealed class SearchException(message: String) : Exception(message) {
    data class IndexException(val v1: String) : SearchException(v1)
    data class EventLoadException(val v1: String) : SearchException(v1)
}

enum class SearchRoomFilter { ALL }

sealed class FilterTimelineEventType {
    data class MessageLike(val eventType: MessageLikeEventType) : FilterTimelineEventType()
    data class State(val eventType: StateEventType) : FilterTimelineEventType()
}

sealed class StateEventContent {
    object PolicyRuleRoom : StateEventContent()
    object PolicyRuleServer : StateEventContent()
    object PolicyRuleUser : StateEventContent()
    object RoomAvatar : StateEventContent()
    object RoomCanonicalAlias : StateEventContent()
    object RoomCreate : StateEventContent()
    object RoomEncryption : StateEventContent()
    object RoomGuestAccess : StateEventContent()
    object RoomHistoryVisibility : StateEventContent()
    object RoomJoinRules : StateEventContent()
    data class RoomMemberContent(val userId: String, val membershipState: MembershipState) : StateEventContent()
    object RoomName : StateEventContent()
    object RoomPinnedEvents : StateEventContent()
    object RoomPowerLevels : StateEventContent()
    object RoomServerAcl : StateEventContent()
    object RoomThirdPartyInvite : StateEventContent()
    object RoomTombstone : StateEventContent()
    data class RoomTopic(val topic: String) : StateEventContent()
    object SpaceChild : StateEventContent()
    object SpaceParent : StateEventContent()
}

sealed class StateEventType {
    object BeaconInfo : StateEventType()
    object CallMember : StateEventType()
    object MemberHints : StateEventType()
    object PolicyRuleRoom : StateEventType()
    object PolicyRuleServer : StateEventType()
    object PolicyRuleUser : StateEventType()
    object RoomAvatar : StateEventType()
    object RoomCanonicalAlias : StateEventType()
    object RoomCreate : StateEventType()
    object RoomEncryption : StateEventType()
    object RoomGuestAccess : StateEventType()
    object RoomHistoryVisibility : StateEventType()
    object RoomImagePack : StateEventType()
    object RoomJoinRules : StateEventType()
    object RoomMemberEvent : StateEventType()
    object RoomLanguage : StateEventType()
    object RoomName : StateEventType()
    object RoomPinnedEvents : StateEventType()
    object RoomPowerLevels : StateEventType()
    object RoomServerAcl : StateEventType()
    object RoomThirdPartyInvite : StateEventType()
    object RoomTombstone : StateEventType()
    object RoomTopic : StateEventType()
    object SpaceChild : StateEventType()
    object SpaceParent : StateEventType()
    data class Custom(val value: String) : StateEventType()
}

// ---------- element types ----------

sealed class MessageLikeEventType {
    data class Custom(val value: String) : MessageLikeEventType()
}

sealed class TimelineEventType {
    data class MessageLike(val value: MessageLikeEventType) : TimelineEventType()
    data class State(val value: StateEventType) : TimelineEventType()
}

enum class MembershipState { KNOCK }

/** One matching event of a room search. */
data class RoomSearchResult(val eventId: String)

/** A file attached to a composer draft. */
data class DraftAttachment(val path: String, val mimetype: String?)

/** A timeline filter condition: the event field and the value it must have. */
data class FilterTimelineEventCondition(val field: String, val value: String)

data class GalleryItemInfo(val path: String, val caption: String?)

enum class GalleryItemType { IMAGE }

/** A user's identity changed verification status. */
data class IdentityStatusChange(val userId: String, val verified: Boolean)

data class SimplePushRule(val ruleId: String, val enabled: Boolean)

data class SpaceFilter(val spaceId: String, val displayName: String)

data class SpaceFilterUpdate(val filters: List<SpaceFilter>)

data class SpaceListUpdate(val spaceIds: List<String>)

// ---------- element converters ----------

private fun invalid(what: String): Nothing = throw RuntimeException("not a valid $what in the buffer")

internal object FfiConverterBoolean {
    /**
     * A byte other than 0 or 1 throws here, and so does a presence byte read through
     * FfiConverterOptionalString; UniFFI's generated converters read any nonzero byte as true or
     * present.
     */
    fun read(buf: ByteBuffer): Boolean = when (buf.get().toInt()) {
        0 -> false
        1 -> true
        else -> invalid("boolean")
    }
    fun write(value: Boolean, buf: ByteBuffer) { buf.put(if (value) 1 else 0) }
}

internal object FfiConverterOptionalString {
    fun read(buf: ByteBuffer): String? = if (FfiConverterBoolean.read(buf)) FfiConverterString.read(buf) else null
    fun allocationSize(value: String?): ULong = 1UL + (value?.let { FfiConverterString.allocationSize(it) } ?: 0UL)
    fun write(value: String?, buf: ByteBuffer) {
        FfiConverterBoolean.write(value != null, buf)
        if (value != null) FfiConverterString.write(value, buf)
    }
}

/** An enum as its ordinal + 1 in four bytes. */
abstract class EnumConverter<T : Enum<T>>(private val values: Array<T>) : FfiConverterRustBuffer<T> {
    override fun read(buf: ByteBuffer): T = values.getOrNull(buf.getInt() - 1) ?: invalid("enum")
    override fun allocationSize(value: T): ULong = 4UL
    override fun write(value: T, buf: ByteBuffer) { buf.putInt(value.ordinal + 1) }
}

object FfiConverterTypeMembershipState : EnumConverter<MembershipState>(MembershipState.values())
object FfiConverterTypeGalleryItemType : EnumConverter<GalleryItemType>(GalleryItemType.values())

object FfiConverterTypeMessageLikeEventType : FfiConverterRustBuffer<MessageLikeEventType> {
    override fun read(buf: ByteBuffer): MessageLikeEventType = when (buf.getInt()) {
        1 -> MessageLikeEventType.Custom(FfiConverterString.read(buf))
        else -> invalid("enum")
    }

    override fun allocationSize(value: MessageLikeEventType): ULong = when (value) {
        is MessageLikeEventType.Custom -> 4UL + FfiConverterString.allocationSize(value.value)
    }

    override fun write(value: MessageLikeEventType, buf: ByteBuffer) {
        when (value) {
            is MessageLikeEventType.Custom -> {
                buf.putInt(1)
                FfiConverterString.write(value.value, buf)
            }
        }
    }
}

object FfiConverterTypeTimelineEventType : FfiConverterRustBuffer<TimelineEventType> {
    override fun read(buf: ByteBuffer): TimelineEventType = when (buf.getInt()) {
        1 -> TimelineEventType.MessageLike(FfiConverterTypeMessageLikeEventType.read(buf))
        2 -> TimelineEventType.State(FfiConverterTypeStateEventType.read(buf))
        else -> invalid("enum")
    }

    override fun allocationSize(value: TimelineEventType): ULong = 4UL + when (value) {
        is TimelineEventType.MessageLike -> FfiConverterTypeMessageLikeEventType.allocationSize(value.value)
        is TimelineEventType.State -> FfiConverterTypeStateEventType.allocationSize(value.value)
    }

    override fun write(value: TimelineEventType, buf: ByteBuffer) {
        when (value) {
            is TimelineEventType.MessageLike -> {
                buf.putInt(1)
                FfiConverterTypeMessageLikeEventType.write(value.value, buf)
            }
            is TimelineEventType.State -> {
                buf.putInt(2)
                FfiConverterTypeStateEventType.write(value.value, buf)
            }
        }
    }
}

object FfiConverterTypeRoomSearchResult : FfiConverterRustBuffer<RoomSearchResult> {
    override fun read(buf: ByteBuffer) = RoomSearchResult(FfiConverterString.read(buf))
    override fun allocationSize(value: RoomSearchResult) = FfiConverterString.allocationSize(value.eventId)
    override fun write(value: RoomSearchResult, buf: ByteBuffer) = FfiConverterString.write(value.eventId, buf)
}

object FfiConverterTypeDraftAttachment : FfiConverterRustBuffer<DraftAttachment> {
    override fun read(buf: ByteBuffer) = DraftAttachment(FfiConverterString.read(buf), FfiConverterOptionalString.read(buf))
    override fun allocationSize(value: DraftAttachment) =
        FfiConverterString.allocationSize(value.path) + FfiConverterOptionalString.allocationSize(value.mimetype)
    override fun write(value: DraftAttachment, buf: ByteBuffer) {
        FfiConverterString.write(value.path, buf)
        FfiConverterOptionalString.write(value.mimetype, buf)
    }
}

object FfiConverterTypeFilterTimelineEventCondition : FfiConverterRustBuffer<FilterTimelineEventCondition> {
    override fun read(buf: ByteBuffer) = FilterTimelineEventCondition(FfiConverterString.read(buf), FfiConverterString.read(buf))
    override fun allocationSize(value: FilterTimelineEventCondition) =
        FfiConverterString.allocationSize(value.field) + FfiConverterString.allocationSize(value.value)
    override fun write(value: FilterTimelineEventCondition, buf: ByteBuffer) {
        FfiConverterString.write(value.field, buf)
        FfiConverterString.write(value.value, buf)
    }
}

object FfiConverterTypeGalleryItemInfo : FfiConverterRustBuffer<GalleryItemInfo> {
    override fun read(buf: ByteBuffer) = GalleryItemInfo(FfiConverterString.read(buf), FfiConverterOptionalString.read(buf))
    override fun allocationSize(value: GalleryItemInfo) =
        FfiConverterString.allocationSize(value.path) + FfiConverterOptionalString.allocationSize(value.caption)
    override fun write(value: GalleryItemInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.path, buf)
        FfiConverterOptionalString.write(value.caption, buf)
    }
}

object FfiConverterTypeIdentityStatusChange : FfiConverterRustBuffer<IdentityStatusChange> {
    override fun read(buf: ByteBuffer) = IdentityStatusChange(FfiConverterString.read(buf), FfiConverterBoolean.read(buf))
    override fun allocationSize(value: IdentityStatusChange) = FfiConverterString.allocationSize(value.userId) + 1UL
    override fun write(value: IdentityStatusChange, buf: ByteBuffer) {
        FfiConverterString.write(value.userId, buf)
        FfiConverterBoolean.write(value.verified, buf)
    }
}

object FfiConverterTypeSimplePushRule : FfiConverterRustBuffer<SimplePushRule> {
    override fun read(buf: ByteBuffer) = SimplePushRule(FfiConverterString.read(buf), FfiConverterBoolean.read(buf))
    override fun allocationSize(value: SimplePushRule) = FfiConverterString.allocationSize(value.ruleId) + 1UL
    override fun write(value: SimplePushRule, buf: ByteBuffer) {
        FfiConverterString.write(value.ruleId, buf)
        FfiConverterBoolean.write(value.enabled, buf)
    }
}

object FfiConverterTypeSpaceFilter : FfiConverterRustBuffer<SpaceFilter> {
    override fun read(buf: ByteBuffer) = SpaceFilter(FfiConverterString.read(buf), FfiConverterString.read(buf))
    override fun allocationSize(value: SpaceFilter) =
        FfiConverterString.allocationSize(value.spaceId) + FfiConverterString.allocationSize(value.displayName)
    override fun write(value: SpaceFilter, buf: ByteBuffer) {
        FfiConverterString.write(value.spaceId, buf)
        FfiConverterString.write(value.displayName, buf)
    }
}

object FfiConverterTypeSpaceFilterUpdate : FfiConverterRustBuffer<SpaceFilterUpdate> {
    override fun read(buf: ByteBuffer) = SpaceFilterUpdate(FfiConverterSequenceTypeSpaceFilter.read(buf))
    override fun allocationSize(value: SpaceFilterUpdate) = FfiConverterSequenceTypeSpaceFilter.allocationSize(value.filters)
    override fun write(value: SpaceFilterUpdate, buf: ByteBuffer) = FfiConverterSequenceTypeSpaceFilter.write(value.filters, buf)
}

object FfiConverterTypeSpaceListUpdate : FfiConverterRustBuffer<SpaceListUpdate> {
    override fun read(buf: ByteBuffer) = SpaceListUpdate(List(buf.getInt()) { FfiConverterString.read(buf) })
    override fun allocationSize(value: SpaceListUpdate) = 4UL + value.spaceIds.sumOf { FfiConverterString.allocationSize(it) }
    override fun write(value: SpaceListUpdate, buf: ByteBuffer) {
        buf.putInt(value.spaceIds.size)
        value.spaceIds.forEach { FfiConverterString.write(it, buf) }
    }
}
