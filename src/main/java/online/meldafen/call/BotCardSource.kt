/*
 * Reads one event from a room's timeline subscription and turns it into a React Native map for the
 * JS side. Control runs from looking up the subscription, to finding the event, to reading shields
 * and debug info, then re-checking the subscription before resolving. Every early exit goes
 * through reportMiss, so the promise is resolved, never rejected. The shield code and the error
 * message are turned into fixed strings by the two small helpers at the end.
 */
package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import org.gallarel.rustcomponents.sdk.ShieldState
import uniffi.matrix_sdk_ui.TimelineEventShieldStateCode

/**
 * Looks up [eventId] in the subscribed timeline of [roomId] and resolves [promise] with the event's
 * sender, shield state, debug JSON and flags read from the remote part of its debug model.
 * Every miss or failure resolves with `found=false` and a reason instead of rejecting.
 */
suspend fun botCardSource(roomId: String, eventId: String, promise: Promise) {
    // Kept so the identity check after the suspending reads can spot a subscription that was
    // replaced in the meantime.
    val sub = MatrixRustNative.timelineSub(roomId)
    if (sub == null) {
        reportMiss(promise, "no-sub")
        return
    }
    val item = try {
        sub.timeline.getEventTimelineItemByEventId(eventId)
    } catch (e: Throwable) {
        // A lookup that throws because the id is absent reports "absent"; any other throw reports
        // "error".
        reportMiss(promise, notFoundReason(e))
        return
    }
    if (!item.isRemote) {
        reportMiss(promise, "local")
        return
    }
    val map = Arguments.createMap()
    map.putBoolean("found", true)
    map.putString("sender", item.sender)
    try {
        when (val shield = item.lazyProvider.getShields(false)) {
            is ShieldState.None -> map.putString("shield", "none")
            is ShieldState.Grey -> {
                map.putString("shield", "grey")
                map.putString("shieldCode", shieldCodeName(shield.code))
            }
            is ShieldState.Red -> {
                map.putString("shield", "red")
                map.putString("shieldCode", shieldCodeName(shield.code))
            }
            else -> {
                // A shield variant not matched above leaves a half-built map, so it is dropped and
                // "error" is reported.
                reportMiss(promise, "error")
                return
            }
        }
        val model = item.lazyProvider.debugInfo()
        if (model.originalJson != null) map.putString("originalJson", model.originalJson)
        if (model.latestEditJson != null) map.putString("latestEditJson", model.latestEditJson)
        // Only the lines inside the "kind: Remote(" block are inspected; without a closing line the text stays empty.
        val remoteModelText =
            model.model.split("\n").let { lines ->
                val start = lines.indexOf("    kind: Remote(")
                if (start < 0) {
                    ""
                } else {
                    val rest = lines.drop(start + 1)
                    val end = rest.indexOfFirst { it == "    )," || it == "    )" }
                    if (end < 0) "" else rest.take(end).joinToString("\n")
                }
            }
        map.putBoolean(
            "encryptedEvent",
            remoteModelText.contains(Regex("^\\s*encryption_info: Some\\(\\n\\s*EncryptionInfo \\{", RegexOption.MULTILINE)),
        )
        map.putBoolean(
            "verificationRed",
            remoteModelText.contains(Regex("^\\s*(MismatchedSender|VerificationViolation),?$", RegexOption.MULTILINE)),
        )
    } catch (e: Throwable) {
        reportMiss(promise, "error")
        return
    }
    // A reference comparison, not equality: any new subscription for the room counts as stale.
    if (MatrixRustNative.timelineSub(roomId) !== sub) {
        reportMiss(promise, "stale")
        return
    }
    promise.resolve(map)
}

private fun reportMiss(promise: Promise, reason: String) {
    val map = Arguments.createMap()
    map.putBoolean("found", false)
    map.putString("reason", reason)
    promise.resolve(map)
}

/**
 * Falls back to toString() when the throwable has no message.
 */
private fun notFoundReason(e: Throwable): String =
    if ((e.message ?: e.toString()).contains("Item with given event ID not found")) "absent" else "error"

private fun shieldCodeName(code: TimelineEventShieldStateCode): String =
    when (code) {
        TimelineEventShieldStateCode.AUTHENTICITY_NOT_GUARANTEED -> "authenticityNotGuaranteed"
        TimelineEventShieldStateCode.UNKNOWN_DEVICE -> "unknownDevice"
        TimelineEventShieldStateCode.UNSIGNED_DEVICE -> "unsignedDevice"
        TimelineEventShieldStateCode.UNVERIFIED_IDENTITY -> "unverifiedIdentity"
        TimelineEventShieldStateCode.VERIFICATION_VIOLATION -> "verificationViolation"
        TimelineEventShieldStateCode.MISMATCHED_SENDER -> "mismatchedSender"
        TimelineEventShieldStateCode.SENT_IN_CLEAR -> "sentInClear"
    }
