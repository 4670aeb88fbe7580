/*
 * Turns one SDK timeline item into a flat, immutable snapshot and then into a React Native bridge
 * map for the JavaScript side. The factory from() switches on the item's content type and fills
 * local variables: kind, body, attachment fields, edit id, signature, saved metadata, membership
 * details and allowed raw JSON. It then builds the snapshot in a single constructor call.
 * toWritableMap() writes the fields under fixed keys. The companion helpers parse raw event JSON
 * inside try blocks and return false or null instead of throwing, and the only mutable shared
 * state is two companion flags that suppress repeated warnings about the edit JSON's form.
 */
package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

import org.json.JSONObject
import org.gallarel.rustcomponents.sdk.EncryptedMessage
import org.gallarel.rustcomponents.sdk.EventOrTransactionId
import org.gallarel.rustcomponents.sdk.EventSendState
import org.gallarel.rustcomponents.sdk.EventTimelineItem
import org.gallarel.rustcomponents.sdk.FormattedBody
import org.gallarel.rustcomponents.sdk.MembershipChange
import org.gallarel.rustcomponents.sdk.MessageFormat
import org.gallarel.rustcomponents.sdk.MessageType
import org.gallarel.rustcomponents.sdk.MsgLikeKind
import org.gallarel.rustcomponents.sdk.ProfileDetails
import org.gallarel.rustcomponents.sdk.TimelineItemContent

/**
 * Value object for one timeline row. The attachment fields have no defaults, so every construction
 * site passes them; from() fills them only for image, audio, video and file messages and passes
 * null elsewhere. The trailing fields with defaults can be omitted by callers.
 */
data class TimelineItemSnapshot(
    val id: String,
    val sender: String,
    val senderDisplayName: String?,
    val ts: Long,
    val isOwn: Boolean,
    // "message" | "sticker" | "poll" | "redacted" | "encrypted" | "callInvite" | "membership" |
    // "profileChange" | "state" | "failedToParse"
    val kind: String,
    val body: String?,
    val inReplyToEventId: String?,
    val reactions: List<ReactionAgg>,
    val readByOthers: Boolean,
    val readByCount: Int,
    val readReceiptTsByUser: Map<String, Long>,
    // Вложение (только kind == "message" с медиа-типом). MediaSource сериализуется целиком в JSON;
    // attachmentMxc — плоский mxc-URL. null у не-медиа сообщений.
    val attachmentKind: String?,         // "image" | "audio" | "video" | "file"
    val attachmentMxc: String?,
    val attachmentSourceJson: String?,   // полный MediaSource
    val attachmentMimeType: String?,
    val attachmentSize: Long?,
    val attachmentWidth: Long?,
    val attachmentHeight: Long?,
    val attachmentDurationMs: Long?,
    val attachmentFilename: String?,
    // Подпись к вложению.
    val attachmentCaption: String?,
    // Waveform голосового. null, если нет unstable-деталей аудио.
    val attachmentWaveform: List<Double>?,
    // formatted_body (только HTML).
    val formattedBody: String?,
    // Превью видео: полный MediaSource в JSON и mxc-URL.
    val attachmentThumbnailSourceJson: String?,
    val attachmentThumbnailMxc: String?,
    // Кандидат на read-receipt — только сообщения/стикеры/опросы/UTD/failedToParse-сообщения.
    val countedForReceipt: Boolean = false,
    // UTD: id megolm-сессии, которой зашифровано событие. null для остальных.
    val utdSessionId: String? = null,
    // id последней правки (event_id из latestEditJson, только $-форма); null, если правки нет
    // или форма невалидна.
    val latestEditEventId: String? = null,
    // Статус отправки локального эха: NotSentYet → "sending", SendingFailed → "failed", иначе null.
    val sendState: String? = null,
    // true, если content["online.meldafen.signed"] == true. Некорректный JSON → false.
    val signed: Boolean = false,
    // JSON с ключами online.meldafen.saved_source / online.meldafen.forwarded_from из content (до 8 КБ).
    // null — JSON не разобран или превышает потолок.
    val savedMetaJson: String? = null,
    // Участник membership-события: userId, displayName?, change?, reason? (до 300 символов).
    // null, если не membership-событие.
    val membershipInfo: Map<String, String>? = null,
    // rawType — тип события; rawJson — исходный JSON (до 8 КБ) только для типов из rawJsonAllowedTypes.
    val rawType: String? = null,
    val rawJson: String? = null,
    // isRemote — из EventTimelineItem; stateEvent — State/RoomMembership/ProfileChange/FailedToParseState.
    val isRemote: Boolean = false,
    val stateEvent: Boolean = false,
) {
    // Ручная сериализация — точная раскладка ключей для JS.
    fun toWritableMap(): WritableMap {
        // Nullable strings and Longs are handed to putStrOrNull and putNumOrNull, while the
        // waveform and membershipInfo branches below call putNull themselves when their value is
        // absent.
        val m = Arguments.createMap()
        m.putString("id", id)
        m.putString("sender", sender)
        putStrOrNull(m, "senderDisplayName", senderDisplayName)
        // The bridge map has no Long setter, so the millisecond timestamp travels as a Double;
        // integers up to 2^53 convert exactly, which covers epoch milliseconds.
        m.putDouble("ts", ts.toDouble())
        m.putBoolean("isOwn", isOwn)
        m.putString("kind", kind)
        putStrOrNull(m, "body", body)
        putStrOrNull(m, "inReplyToEventId", inReplyToEventId)
        // Each ReactionAgg becomes a {key, count, mine} map, in the same order the list was built
        // in from().
        val reactionsArray = Arguments.createArray()
        for (r in reactions) {
            val rm = Arguments.createMap()
            rm.putString("key", r.key)
            rm.putInt("count", r.count)
            rm.putBoolean("mine", r.mine)
            reactionsArray.pushMap(rm)
        }
        m.putArray("reactions", reactionsArray)
        m.putBoolean("readByOthers", readByOthers)
        m.putInt("readByCount", readByCount)
        val userTsMap = Arguments.createMap()
        // Per-user receipt times are also sent as Doubles keyed by user id; an empty map is still
        // written as an empty object, never null.
        for ((uid, ts) in readReceiptTsByUser) userTsMap.putDouble(uid, ts.toDouble())
        m.putMap("readReceiptTsByUser", userTsMap)
        putStrOrNull(m, "attachmentKind", attachmentKind)
        putStrOrNull(m, "attachmentMxc", attachmentMxc)
        putStrOrNull(m, "attachmentSourceJson", attachmentSourceJson)
        putStrOrNull(m, "attachmentMimeType", attachmentMimeType)
        putNumOrNull(m, "attachmentSize", attachmentSize)
        putNumOrNull(m, "attachmentWidth", attachmentWidth)
        putNumOrNull(m, "attachmentHeight", attachmentHeight)
        putNumOrNull(m, "attachmentDurationMs", attachmentDurationMs)
        putStrOrNull(m, "attachmentFilename", attachmentFilename)
        putStrOrNull(m, "attachmentCaption", attachmentCaption)
        // Waveform points are already scaled doubles from from(); a null waveform becomes an
        // explicit null, while an empty list gives an empty array.
        if (attachmentWaveform != null) {
            val wf = Arguments.createArray()
            for (v in attachmentWaveform) wf.pushDouble(v)
            m.putArray("attachmentWaveform", wf)
        } else {
            m.putNull("attachmentWaveform")
        }
        putStrOrNull(m, "formattedBody", formattedBody)
        putStrOrNull(m, "attachmentThumbnailSourceJson", attachmentThumbnailSourceJson)
        putStrOrNull(m, "attachmentThumbnailMxc", attachmentThumbnailMxc)
        putStrOrNull(m, "utdSessionId", utdSessionId)
        m.putBoolean("countedForReceipt", countedForReceipt)
        putStrOrNull(m, "latestEditEventId", latestEditEventId)
        putStrOrNull(m, "sendState", sendState)
        m.putBoolean("signed", signed)
        putStrOrNull(m, "savedMetaJson", savedMetaJson)
        // membershipInfo is non-null only for membership items; its string entries are copied as
        // they are.
        if (membershipInfo != null) {
            val mi = Arguments.createMap()
            for ((k, v) in membershipInfo) mi.putString(k, v)
            m.putMap("membershipInfo", mi)
        } else {
            m.putNull("membershipInfo")
        }
        putStrOrNull(m, "rawType", rawType)
        putStrOrNull(m, "rawJson", rawJson)
        m.putBoolean("isRemote", isRemote)
        return m
    }

    /**
     * Holds the JSON-parsing helpers and the factory; apart from the two warning flags, nothing
     * here keeps state between calls.
     */
    companion object {
        // Типы событий, для которых отдаётся сырой JSON.
        private val rawJsonAllowedTypes = setOf("m.room.pinned_events")
        // Потолок размера rawJson в байтах.
        private const val RAW_JSON_CAP = 8192

        // Ключ content с флагом подписи.
        const val SIGNED_CONTENT_KEY = "online.meldafen.signed"

        // Дрейф формы latestEditJson логируем один раз.
        @Volatile private var loggedEditDriftBadForm = false

        /**
         * Separate flag for an edit JSON with no usable string event_id. Each flag is set before
         * its warning is logged, so later items with the same problem skip the log.
         */
        @Volatile private var loggedEditDriftNoId = false

        // Потолок размера savedMetaJson в байтах.
        private const val SAVED_META_JSON_CAP = 8192

        // Ключи content, переносимые в savedMetaJson.
        private val SAVED_META_KEYS = listOf("online.meldafen.saved_source", "online.meldafen.forwarded_from")

        /**
         * Exhaustive mapping of the SDK enum to camelCase strings for JS. The when has no else
         * branch, so a new enum constant stops this from compiling until it is mapped.
         */
        fun membershipChangeName(c: MembershipChange): String = when (c) {
            MembershipChange.NONE -> "none"
            MembershipChange.ERROR -> "error"
            MembershipChange.JOINED -> "joined"
            MembershipChange.LEFT -> "left"
            MembershipChange.BANNED -> "banned"
            MembershipChange.UNBANNED -> "unbanned"
            MembershipChange.KICKED -> "kicked"
            MembershipChange.INVITED -> "invited"
            MembershipChange.KICKED_AND_BANNED -> "kickedAndBanned"
            MembershipChange.INVITATION_ACCEPTED -> "invitationAccepted"
            MembershipChange.INVITATION_REJECTED -> "invitationRejected"
            MembershipChange.INVITATION_REVOKED -> "invitationRevoked"
            MembershipChange.KNOCKED -> "knocked"
            MembershipChange.KNOCK_ACCEPTED -> "knockAccepted"
            MembershipChange.KNOCK_RETRACTED -> "knockRetracted"
            MembershipChange.KNOCK_DENIED -> "knockDenied"
            MembershipChange.NOT_IMPLEMENTED -> "notImplemented"
        }

        // userId всегда; displayName/change/reason — только если есть. reason обрезается до 300 символов.
        fun membershipInfoOf(c: TimelineItemContent.RoomMembership): Map<String, String> {
            // mutableMapOf keeps insertion order, so toWritableMap copies keys in the order
            // userId, displayName, change, reason.
            val m = mutableMapOf<String, String>()
            m["userId"] = c.userId
            // An empty display name is dropped like a null one, so JS never receives an empty
            // displayName entry.
            c.userDisplayName?.takeIf { it.isNotEmpty() }?.let { m["displayName"] = it }
            c.change?.let { m["change"] = membershipChangeName(it) }
            // take(300) counts UTF-16 chars: a 450-char reason keeps its first 300, and a 120-char
            // reason is kept whole.
            c.reason?.takeIf { it.isNotEmpty() }?.let { m["reason"] = it.take(300) }
            return m
        }

        // null, если JSON отсутствует или больше RAW_JSON_CAP байт.
        private fun cappedRawJson(json: String?): String? {
            // The cap counts UTF-8 bytes, not characters. 8192 ASCII chars pass, but 4097 Cyrillic
            // chars take 8194 bytes and are rejected.
            if (json == null || json.toByteArray(Charsets.UTF_8).size > RAW_JSON_CAP) return null
            return json
        }

        // true, только если content[SIGNED_CONTENT_KEY] == true; любая ошибка разбора → false.
        fun signedFromRawJson(raw: String?): Boolean {
            if (raw == null) return false
            return try {
                // A missing or non-object content yields false; malformed JSON throws inside the
                // try and also yields false.
                val content = JSONObject(raw).optJSONObject("content") ?: return false
                // opt returns the raw value, and only a JSON boolean true compares equal here; the
                // string "true" or the number 1 give false.
                content.opt(SIGNED_CONTENT_KEY) == true
            } catch (_: Throwable) {
                false
            }
        }

        // Объекты из SAVED_META_KEYS в content, собранные в один JSON; null при ошибке или превышении потолка.
        fun savedMetaFromRawJson(raw: String?): String? {
            if (raw == null) return null
            return try {
                // The parse happens in the try, so invalid JSON returns null rather than
                // propagating.
                val content = JSONObject(raw).optJSONObject("content") ?: return null
                val meta = JSONObject()
                for (key in SAVED_META_KEYS) {
                    val v = content.opt(key)
                    // Only object values are copied; a key holding a string, array or JSON null is
                    // skipped as if absent.
                    if (v is JSONObject) meta.put(key, v)
                }
                val json = meta.toString()
                // If neither key holds an object, the result is the string "{}", not null. null
                // comes only from a null input, a missing content object, a parse error, or a
                // result over 8192 UTF-8 bytes.
                if (json.toByteArray(Charsets.UTF_8).size <= SAVED_META_JSON_CAP) json else null
            } catch (_: Throwable) {
                null
            }
        }

        // Строковый event_id верхнего уровня; null, если его нет, он не строка или JSON невалиден.
        fun eventIdFromRawJson(raw: String): String? {
            return try {
                val j = JSONObject(raw)
                // as? String turns a numeric or object event_id into null instead of throwing. A
                // JSON null value comes back as JSONObject.NULL, which is not a String, so it also
                // yields null.
                if (j.has("event_id")) j.get("event_id") as? String else null
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * Builds a snapshot from one event item. myUserId decides each reaction's mine flag and
         * which receipt is skipped as one's own, while isOwn comes from the item itself. With both
         * extract flags false, an unedited message fetches no event JSON through lazyProvider.
         */
        fun from(
            item: EventTimelineItem,
            myUserId: String?,
            extractSignature: Boolean = false,
            extractSavedMeta: Boolean = false,
        ): TimelineItemSnapshot {
            // The prefix keeps the two id spaces apart: a remote event gives "event:$abc" and a
            // local echo gives "txn:xyz", so they can never be equal.
            val id = when (val eoti = item.eventOrTransactionId) {
                is EventOrTransactionId.EventId -> "event:${eoti.eventId}"
                is EventOrTransactionId.TransactionId -> "txn:${eoti.transactionId}"
            }
            val sender = item.sender
            // A display name is read only from the Ready profile state; any other profile state
            // leaves it null.
            val senderDisplayName = (item.senderProfile as? ProfileDetails.Ready)?.displayName
            val isOwn: Boolean = item.isOwn
            val rawType: String? = item.eventTypeRaw
            // Stays null unless the State branch below fetches JSON for an allowed type.
            var rawJson: String? = null

            // kind has no initial value, so Kotlin's definite-assignment check forces every branch
            // of the nested whens below to set it before the constructor call.
            var kind: String
            var body: String? = null
            var inReplyToEventId: String? = null
            var reactions: List<ReactionAgg> = emptyList()
            var formattedBody: String? = null
            var attachmentKind: String? = null
            var attachmentMxc: String? = null
            var attachmentSourceJson: String? = null
            var attachmentMimeType: String? = null
            var attachmentSize: Long? = null
            var attachmentWidth: Long? = null
            var attachmentHeight: Long? = null
            var attachmentDurationMs: Long? = null
            var attachmentFilename: String? = null
            var attachmentCaption: String? = null
            var attachmentWaveform: List<Double>? = null
            var attachmentThumbnailSourceJson: String? = null
            var attachmentThumbnailMxc: String? = null
            var countedForReceipt = false
            var utdSessionId: String? = null
            // id правки: debugInfo() запрашивается только для отредактированных сообщений.
            var latestEditEventId: String? = null
            var signed = false
            var savedMetaJson: String? = null
            var membershipInfo: Map<String, String>? = null
            val content = item.content
            when (content) {
                is TimelineItemContent.MsgLike -> {
                    // Reply target, reactions and the inner kind are read for every message-like
                    // item, including redacted and undecryptable ones.
                    inReplyToEventId = content.content.inReplyTo?.eventId()
                    // count is the number of senders for a key. mine is true only when myUserId is
                    // known and appears among them, so a null myUserId makes every reaction report
                    // false.
                    reactions = content.content.reactions.map { r ->
                        ReactionAgg(
                            key = r.key,
                            count = r.senders.size,
                            mine = myUserId != null && r.senders.any { it.senderId == myUserId },
                        )
                    }
                    when (val ck = content.content.kind) {
                        is MsgLikeKind.Message -> {
                            // The edit id needs debugInfo(), so it is read only for messages
                            // flagged as edited; an exception from the provider leaves
                            // latestEditEventId null.
                            if (ck.content.isEdited) {
                                val editJson = try {
                                    item.lazyProvider.debugInfo().latestEditJson
                                } catch (_: Throwable) {
                                    null
                                }
                                if (editJson != null) {
                                    val eid = eventIdFromRawJson(editJson)
                                    // A missing or non-string id and an id not starting with "$"
                                    // each yield null and trigger their own warning. A valid
                                    // "$..." id is kept as the edit id.
                                    latestEditEventId = if (eid == null) {
                                        if (!loggedEditDriftNoId) {
                                            loggedEditDriftNoId = true
                                            Log.w(
                                                "MatrixRustNative",
                                                "latestEditJson без event_id — дрейф debug-контракта FFI",
                                            )
                                        }
                                        null
                                    } else if (!eid.startsWith("$")) {
                                        if (!loggedEditDriftBadForm) {
                                            loggedEditDriftBadForm = true
                                            Log.w(
                                                "MatrixRustNative",
                                                "latestEditJson: event_id не $-формы — дрейф debug-контракта FFI",
                                            )
                                        }
                                        null
                                    } else {
                                        eid
                                    }
                                }
                            }
                            // Подпись и сохранённые метаданные: у правленого берём исходный JSON,
                            // иначе последний.
                            if (extractSignature || extractSavedMeta) {
                                // Edited messages read the original event JSON and unedited ones
                                // the latest JSON. An exception from the provider gives null,
                                // which signedFromRawJson maps to false and savedMetaFromRawJson
                                // to null.
                                val json = try {
                                    if (ck.content.isEdited) {
                                        item.lazyProvider.debugInfo().originalJson
                                    } else {
                                        item.lazyProvider.latestJson()
                                    }
                                } catch (_: Throwable) {
                                    null
                                }
                                // Each flag is checked again, so a caller asking only for saved
                                // metadata keeps signed false even though the JSON was fetched.
                                signed = extractSignature && signedFromRawJson(json)
                                savedMetaJson = if (extractSavedMeta) savedMetaFromRawJson(json) else null
                            }
                            body = ck.content.body
                            kind = "message"
                            // Receipt counting is set by the message, sticker, poll and UTD
                            // branches and by failed-to-parse messages. Other (kind "message"),
                            // redacted and state-like items leave it false.
                            countedForReceipt = true
                            // Text, notice and emote contribute only HTML formatted bodies. The
                            // four media types fill attachment fields, and any other message type
                            // leaves all attachment fields null.
                            when (val mt = ck.content.msgType) {
                                is MessageType.Text -> formattedBody = htmlBodyOf(mt.content.formatted)
                                is MessageType.Notice -> formattedBody = htmlBodyOf(mt.content.formatted)
                                is MessageType.Emote -> formattedBody = htmlBodyOf(mt.content.formatted)
                                is MessageType.Image -> {
                                    attachmentKind = "image"
                                    val s = mt.content.source
                                    // Both the flat URL and the full serialized source are kept;
                                    // audio, video and file below build the same pair.
                                    attachmentMxc = s.url()
                                    attachmentSourceJson = s.toJson()
                                    attachmentFilename = mt.content.filename
                                    attachmentCaption = mt.content.caption
                                    // Each info field is nullable and converted with toLong() when
                                    // present; a missing info block leaves mime type, size and
                                    // dimensions null.
                                    mt.content.info?.let { info ->
                                        attachmentMimeType = info.mimetype
                                        attachmentSize = info.size?.toLong()
                                        attachmentWidth = info.width?.toLong()
                                        attachmentHeight = info.height?.toLong()
                                    }
                                }
                                is MessageType.Audio -> {
                                    attachmentKind = "audio"
                                    val s = mt.content.source
                                    attachmentMxc = s.url()
                                    attachmentSourceJson = s.toJson()
                                    attachmentFilename = mt.content.filename
                                    attachmentCaption = mt.content.caption
                                    mt.content.info?.let { info ->
                                        attachmentMimeType = info.mimetype
                                        attachmentSize = info.size?.toLong()
                                        // The info duration is set first so the unstable audio
                                        // details can overwrite it: info 4.2 s with an audio block
                                        // of 4.0 s gives 4000 ms. The waveform keeps at most 200
                                        // points, masks each to 16 bits and divides by 1024, so
                                        // 512 becomes 0.5 and 1024 becomes 1.0. An audio block
                                        // with an empty waveform gives an empty list rather than
                                        // null.
                                        attachmentDurationMs = info.duration?.toMillis()
                                    }
                                    // Unstable-детали аудио: длительность из них приоритетнее.
                                    mt.content.audio?.let { a ->
                                        a.duration?.let { attachmentDurationMs = it.toMillis() }
                                        // Не более 200 точек; uint16-значение делится на 1024.
                                        attachmentWaveform = a.waveform.take(200).map { v ->
                                            (v.toInt() and 0xFFFF) / 1024.0
                                        }
                                    }
                                }
                                is MessageType.Video -> {
                                    attachmentKind = "video"
                                    val s = mt.content.source
                                    attachmentMxc = s.url()
                                    attachmentSourceJson = s.toJson()
                                    attachmentFilename = mt.content.filename
                                    attachmentCaption = mt.content.caption
                                    mt.content.info?.let { info ->
                                        attachmentMimeType = info.mimetype
                                        attachmentSize = info.size?.toLong()
                                        attachmentWidth = info.width?.toLong()
                                        attachmentHeight = info.height?.toLong()
                                        attachmentDurationMs = info.duration?.toMillis()
                                        // Video is the only type that reads a thumbnail, and only
                                        // from inside info, so a video without info has neither
                                        // thumbnail field.
                                        info.thumbnailSource?.let {
                                            attachmentThumbnailSourceJson = it.toJson()
                                            attachmentThumbnailMxc = it.url()
                                        }
                                    }
                                }
                                is MessageType.File -> {
                                    // Files carry no dimensions or duration, only mime type and
                                    // size from info.
                                    attachmentKind = "file"
                                    val s = mt.content.source
                                    attachmentMxc = s.url()
                                    attachmentSourceJson = s.toJson()
                                    attachmentFilename = mt.content.filename
                                    attachmentCaption = mt.content.caption
                                    mt.content.info?.let { info ->
                                        attachmentMimeType = info.mimetype
                                        attachmentSize = info.size?.toLong()
                                    }
                                }
                                else -> { /* прочие типы сообщений — без вложения */ }
                            }
                        }
                        is MsgLikeKind.Sticker -> {
                            // The sticker's body text is used as body; no attachment fields are
                            // filled for stickers.
                            body = ck.body
                            kind = "sticker"
                            countedForReceipt = true
                        }
                        is MsgLikeKind.Poll -> {
                            // The poll question becomes the body; answers are not carried in the
                            // snapshot.
                            body = ck.question
                            kind = "poll"
                            countedForReceipt = true
                        }
                        is MsgLikeKind.Redacted -> kind = "redacted"
                        // UTD: sessionId есть только у megolm-варианта.
                        is MsgLikeKind.UnableToDecrypt -> {
                            (ck.msg as? EncryptedMessage.MegolmV1AesSha2)
                                ?.let { utdSessionId = it.sessionId }
                            kind = "encrypted"
                            // Undecryptable items count for receipts just like readable messages.
                            countedForReceipt = true
                        }
                        is MsgLikeKind.Other -> kind = "message"
                        else -> kind = "state"
                    }
                }
                is TimelineItemContent.CallInvite,
                is TimelineItemContent.RtcNotification -> kind = "callInvite"
                is TimelineItemContent.RoomMembership -> {
                    // Membership items get a structured info map, while profile changes get only
                    // their kind.
                    membershipInfo = membershipInfoOf(content)
                    kind = "membership"
                }
                is TimelineItemContent.ProfileChange -> kind = "profileChange"
                is TimelineItemContent.State -> {
                    // Сырой JSON — только для типов из rawJsonAllowedTypes.
                    if (rawType != null && rawType in rawJsonAllowedTypes) {
                        // JSON is fetched only for State events whose type is in the one-entry
                        // allow list. It is dropped if the fetch throws or the JSON exceeds 8192
                        // UTF-8 bytes.
                        rawJson = cappedRawJson(
                            try {
                                item.lazyProvider.debugInfo().originalJson
                            } catch (_: Throwable) {
                                null
                            },
                        )
                    }
                    kind = "state"
                }
                is TimelineItemContent.FailedToParseState -> kind = "failedToParse"
                is TimelineItemContent.FailedToParseMessageLike -> {
                    // Unparsable message-like events count for receipts, unlike unparsable state
                    // events.
                    kind = "failedToParse"; countedForReceipt = true
                }
                else -> kind = "state"
            }

            // Чужие read-receipt; без метки времени берётся время события.
            val readTsByUser = mutableMapOf<String, Long>()
            // The user's own receipt is skipped, so the count covers others only: receipts from
            // me, A and B give readCount 2 and readByOthers true. With a null myUserId, no receipt
            // is skipped.
            var readCount = 0
            for ((uid, rr) in item.readReceipts) {
                if (myUserId != null && uid == myUserId) continue
                // A receipt without its own timestamp falls back to the event timestamp, so each
                // counted user always gets an entry.
                readCount++
                readTsByUser[uid] = rr.timestamp?.toLong() ?: item.timestamp.toLong()
            }

            // Only the pending and failed local states are exposed; a sent echo and a remote event
            // both give null.
            val localSendState: String? = when (item.localSendState) {
                is EventSendState.NotSentYet -> "sending"
                is EventSendState.SendingFailed -> "failed"
                else -> null // Sent / null
            }

            // Covers the four content types treated as state-like above. Content that falls into
            // the else branches with kind "state" still has stateEvent false.
            val isStateEvent = content is TimelineItemContent.State ||
                content is TimelineItemContent.RoomMembership ||
                content is TimelineItemContent.ProfileChange ||
                content is TimelineItemContent.FailedToParseState

            // ts uses localCreatedAt whenever it is non-null and the event timestamp otherwise.
            // readByOthers is simply readCount > 0, so it always agrees with readByCount.
            return TimelineItemSnapshot(
                id = id, sender = sender, senderDisplayName = senderDisplayName,
                // Для локального эха — время создания, иначе время события.
                ts = item.localCreatedAt?.toLong() ?: item.timestamp.toLong(), isOwn = isOwn, kind = kind, body = body,
                inReplyToEventId = inReplyToEventId, reactions = reactions,
                readByOthers = readCount > 0, readByCount = readCount, readReceiptTsByUser = readTsByUser,
                attachmentKind = attachmentKind, attachmentMxc = attachmentMxc,
                attachmentSourceJson = attachmentSourceJson, attachmentMimeType = attachmentMimeType,
                attachmentSize = attachmentSize, attachmentWidth = attachmentWidth,
                attachmentHeight = attachmentHeight, attachmentDurationMs = attachmentDurationMs,
                attachmentFilename = attachmentFilename, attachmentCaption = attachmentCaption,
                attachmentWaveform = attachmentWaveform, formattedBody = formattedBody,
                attachmentThumbnailSourceJson = attachmentThumbnailSourceJson,
                attachmentThumbnailMxc = attachmentThumbnailMxc,
                countedForReceipt = countedForReceipt,
                utdSessionId = utdSessionId,
                latestEditEventId = latestEditEventId,
                sendState = localSendState,
                signed = signed,
                savedMetaJson = savedMetaJson,
                membershipInfo = membershipInfo,
                rawType = rawType,
                rawJson = rawJson,
                isRemote = item.isRemote,
                stateEvent = isStateEvent,
            )
        }

        // formatted_body отдаём только для HTML.
        private fun htmlBodyOf(f: FormattedBody?): String? =
            if (f != null && f.format is MessageFormat.Html) f.body else null
    }
}
