/*
 * Prunes cached preview copies under previewStageLock, skipping the currently leased bucket, and
 * always resolves `{ ok: true }`.
 */
package online.meldafen.call

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.io.File

/**
 * Удаляет устаревшие preview-копии из кэша (кроме текущего арендованного bucket)
 * под [MatrixRustNative.previewStageLock] и отвечает JS `{ ok: true }`.
 */
internal fun cleanupPreviewCopies(promise: Promise, mrn: MatrixRustNative) {
    // Without an app context nothing is pruned, but the promise still resolves ok.
    MatrixRustNative.appContext?.let { ctx ->
        val removed = synchronized(MatrixRustNative.previewStageLock) {
            val root = File(ctx.cacheDir, "workmsg-preview")
            // The age argument is 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
            mrn.pruneBuckets(
                root,
                0,
                mrn.leasedPreviewBucketLocked(System.currentTimeMillis()),
                10 * 60 * 1000L,
            )
        }
        // Logging happens only when something was actually removed.
        if (removed > 0) Log.i("MatrixRustNative", "preview: убрано копий $removed")
    }
    val out = Arguments.createMap()
    out.putBoolean("ok", true)
    promise.resolve(out)
}
