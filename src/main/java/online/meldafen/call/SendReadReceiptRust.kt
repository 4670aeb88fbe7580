/*
 * Sends a read receipt for an event in a room's timeline and settles the JS promise with an { ok,
 * reason } map, rejecting only when the final send fails. It first screens the event id, then
 * requires an active timeline subscription and a proof that the event is still shown. That proof
 * may name a different event id to receive the receipt. On coroutine cancellation it tries to
 * resolve with "cancelled" and then rethrows, so the cancellation still propagates.
 */
package online.meldafen.call

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.util.concurrent.CancellationException

internal suspend fun MatrixRustNative.sendReadReceiptRust(eventId: String, promise: Promise, roomId: String) {
    // Matrix event ids begin with "$"; any other id resolves as "bad-event-id" without calling the
    // SDK.
    if (!eventId.startsWith("$")) {
        val out = Arguments.createMap()
        out.putBoolean("ok", false); out.putString("reason", "bad-event-id")
        promise.resolve(out); return
    }
    val sub = try { MatrixRustNative.timelineSub(roomId) } catch (e: CancellationException) {
        try { val out = Arguments.createMap(); out.putBoolean("ok", false); out.putString("reason", "cancelled"); promise.resolve(out) } catch (ignored: Throwable) {}
        throw e
    } catch (e: Throwable) {
        val out = Arguments.createMap()
        out.putBoolean("ok", false); out.putString("reason", "proof-error")
        promise.resolve(out); return
    }
    if (sub == null) {
        val out = Arguments.createMap()
        out.putBoolean("ok", false); out.putString("reason", "not-subscribed")
        promise.resolve(out); return
    }
    val (stillShown, shownReason, fencedEidNullable) = try {
        MatrixRustNative.timelineShownProof(roomId, eventId)
    } catch (e: CancellationException) {
        try { val out = Arguments.createMap(); out.putBoolean("ok", false); out.putString("reason", "cancelled"); promise.resolve(out) } catch (ignored: Throwable) {}
        throw e
    } catch (e: Throwable) {
        val out = Arguments.createMap()
        out.putBoolean("ok", false); out.putString("reason", "proof-error")
        promise.resolve(out); return
    }
    if (!stillShown) {
        val out = Arguments.createMap()
        out.putBoolean("ok", false); out.putString("reason", shownReason)
        promise.resolve(out); return
    }
    // A non-null third proof value replaces the requested id. The original id is still passed
    // below so the send can fall back to it, which is reported as fellBackToOriginal.
    val resolvedEventId = fencedEidNullable ?: eventId
    try {
        val fellBack = sendReceiptWithEditFallback(sub.timeline, resolvedEventId, eventId)
        val out = Arguments.createMap()
        out.putBoolean("ok", true)
        if (fellBack) out.putBoolean("fellBackToOriginal", true)
        promise.resolve(out)
    } catch (e: CancellationException) {
        try { val out = Arguments.createMap(); out.putBoolean("ok", false); out.putString("reason", "cancelled"); promise.resolve(out) } catch (ignored: Throwable) {}
        throw e
    } catch (e: Throwable) {
        // Only a failed send rejects; failures in the earlier checks resolve with ok=false and a
        // reason.
        promise.reject("MATRIX_RUST_SEND_RECEIPT_FAILED", "rust-sdk sendReadReceipt failed: ${e.message}", e)
    }
}
