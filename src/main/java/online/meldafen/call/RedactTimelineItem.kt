/*
 * Redacts one timeline item in a room that already has a timeline subscription. The prefixed item
 * id is translated into the SDK's transaction id or event id. Every outcome resolves the promise,
 * with a reason such as not-subscribed, bad-id, cancelled or the exception text whenever ok is
 * false.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.util.concurrent.CancellationException
import org.gallarel.rustcomponents.sdk.EventOrTransactionId

/**
 * Redact (delete) an event in the subscribed room timeline.
 * `itemId` is either txn:<id> (locally-sent, identifies by TransactionId)
 * or event:<id> (server-assigned, EventId). Shape: `{ ok: Boolean, reason?: String }`;
 * only cancellation is rethrown.
 */
internal suspend fun redactTimelineItem(roomId: String, promise: Promise, itemId: String, reason: String?) {
    val state = MatrixRustNative.timelineSub(roomId) ?: run {
        val miss = Arguments.createMap()
        miss.putBoolean("ok", false)
        miss.putString("reason", "not-subscribed")
        promise.resolve(miss)
        return
    }
    // The when yields null for an unknown prefix, so the Elvis branch resolves bad-id. For
    // example, "event:$abc" becomes EventId("$abc"), while "abc" is rejected. An empty id after
    // the prefix is passed on unchanged.
    val target = when {
        itemId.startsWith("txn:") -> EventOrTransactionId.TransactionId(itemId.removePrefix("txn:"))
        itemId.startsWith("event:") -> EventOrTransactionId.EventId(itemId.removePrefix("event:"))
        else -> null
    } ?: run {
        val bad = Arguments.createMap()
        bad.putBoolean("ok", false)
        bad.putString("reason", "bad-id")
        promise.resolve(bad)
        return
    }
    try {
        state.timeline.redactEvent(target, reason)
        Log.i("MatrixRustNative", "redactTimelineItem $roomId $itemId OK")
        val out = Arguments.createMap()
        out.putBoolean("ok", true)
        promise.resolve(out)
    } catch (e: CancellationException) {
        val cancelled = Arguments.createMap()
        cancelled.putBoolean("ok", false)
        cancelled.putString("reason", "cancelled")
        // Any throw from resolving is swallowed so that the original CancellationException is
        // still rethrown.
        try {
            promise.resolve(cancelled)
        } catch (_: Throwable) {
        }
        throw e
    } catch (e: Throwable) {
        Log.w("MatrixRustNative", "redactTimelineItem $roomId $itemId FAILED: $e")
        val out = Arguments.createMap()
        out.putBoolean("ok", false)
        out.putString("reason", e.toString())
        promise.resolve(out)
    }
}
