package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * Purges normalized send-copies older than [beforeMs].
 *
 * Resolves { ok: false, removed: Int, failed: Int, partial: "other-send-copies-not-purged" },
 * or { ok: false, removed: 0, failed: 0 } when there is no context or [beforeMs] is not a positive finite number.
 */
internal suspend fun purgeStaleSendCopies(beforeMs: Double, promise: Promise) {
    val appCtx = MatrixRustNative.appContext
    // NaN fails every comparison, so it is rejected explicitly; the infinity check keeps toLong
    // from clamping to Long.MAX_VALUE.
    if (appCtx == null || beforeMs.isNaN() || beforeMs.isInfinite() || beforeMs <= 0) {
        promise.resolve(
            Arguments.createMap().apply {
                putBoolean("ok", false); putInt("removed", 0); putInt("failed", 0)
            }
        )
        return
    }
    val now = System.currentTimeMillis()
    // toLong truncates the fraction, e.g. 1700.9 becomes 1700.
    val r = NormalizedSendCopies.purge(appCtx, beforeMs.toLong(), now)
    // Logs only when something was removed or failed, so no-op purges stay quiet.
    if (r.removed > 0 || r.failed > 0) {
        Log.i("MatrixRustNative", "purgeStaleSendCopies removed=${r.removed} failed=${r.failed}")
    }
    promise.resolve(
        Arguments.createMap().apply {
            // ok is false on this path too; partial marks that other send-copies are not purged.
            putBoolean("ok", false); putInt("removed", r.removed); putInt("failed", r.failed)
            putString("partial", "other-send-copies-not-purged")
        }
    )
}
