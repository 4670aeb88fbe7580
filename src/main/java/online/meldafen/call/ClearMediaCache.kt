/*
 * Purges normalized send copies for the span from clearStartedAt to now and reports the counts to
 * JS, while marking the result partial.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * Очищает нормализованные send-копии через [NormalizedSendCopies.purge].
 * Кэш медиа не очищается, поэтому ответ всегда `ok=false` с
 * `partial="media-cache-not-cleared"`.
 */
internal fun clearMediaCache(clearStartedAt: Long, promise: Promise) {
    val norm = MatrixRustNative.appContext?.let {
        NormalizedSendCopies.purge(
            it, clearStartedAt, System.currentTimeMillis(),
        )
    } ?: NormalizedSendCopies.PurgeResult(0, 1)

    Log.i("MatrixRustNative",
        "clearMediaCache: нормализованные копии removed=${norm.removed} failed=${norm.failed}" +
        "; кэш медиа не чистится")
    val out = Arguments.createMap()
    // ok is false on every call because the media cache is left uncleared.
    out.putBoolean("ok", false)
    out.putInt("removed", norm.removed)
    out.putInt("failed", norm.failed)
    out.putString("partial", "media-cache-not-cleared")
    promise.resolve(out)
}
