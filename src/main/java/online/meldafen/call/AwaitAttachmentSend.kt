package online.meldafen.call

import android.util.Log
import java.io.File
import org.gallarel.rustcomponents.sdk.SendAttachmentJoinHandle

/**
 * Финализация фоновой отправки вложения.
 *
 * Включает очереди отправки (enableAllSendQueues), ждёт [handle] до
 * завершения upload+send и уведомляет JS через [MatrixRustEvents.notifySendStatus].
 * В любом случае закрывает handle, очищает [temp] и выходит из store-holder.
 */
internal suspend fun awaitAttachmentSend(
    kind: String,
    roomId: String,
    bytes: Long,
    handle: SendAttachmentJoinHandle,
    temp: File?,
) {
    // The inner try lets a failure to enable the queues still wait on the handle. JS may then get
    // "queue-enable-failed" followed by "ok" or "failed".
    try {
        try {
            MatrixRustNative.client?.enableAllSendQueues(true)
        } catch (t: Throwable) {
            Log.w("MatrixRustNative", "$kind: enableAllSendQueues failed: ${t.message}")
            MatrixRustEvents.shared?.notifySendStatus(kind, roomId, "queue-enable-failed", t.message.toString(), bytes)
        }
        handle.join()
        Log.i("MatrixRustNative", "$kind upload+send ok room=$roomId bytes=$bytes")
        MatrixRustEvents.shared?.notifySendStatus(kind, roomId, "ok", null, bytes)
    } catch (t: Throwable) {
        Log.w("MatrixRustNative", "$kind upload+send FAILED room=$roomId: $t")
        MatrixRustEvents.shared?.notifySendStatus(kind, roomId, "failed", t.toString(), bytes)
    } finally {
        // A failing destroy is only noted and not rethrown, so temp cleanup and exitStoreHolder
        // still run.
        try { handle.destroy() } catch (t: Throwable) {
            MatrixRustNative.noteClientDestroy(false)
        }
        cleanupTempUpload(temp)
        temp?.let { NormalizedSendCopies.release(it) }
        // This runs on every path, success or failure.
        MatrixRustNative.exitStoreHolder()
    }
}
