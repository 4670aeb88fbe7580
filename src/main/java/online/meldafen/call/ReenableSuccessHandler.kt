package online.meldafen.call

import android.util.Log

/**
 * Колбэк успешного повторного включения очереди отправки для комнаты [roomId]:
 * пишет диагностику (при [diagThisAttempt]) или обычный лог.
 */
internal class ReenableSuccessHandler(
    private val diagThisAttempt: Boolean,
    private val roomId: String,
) : () -> Unit {
    override fun invoke() {
        if (diagThisAttempt) {
            // Diagnostics get only the first 16 characters of the room ID; the plain log gets the
            // full ID.
            MatrixRustNative.diag("sendQueue: авто-реанимация очереди после recoverable-ошибки room=${roomId.take(16)}")
        } else {
            Log.i(
                "MatrixRustNative",
                "sendQueue: авто-реанимация очереди после recoverable-ошибки room=$roomId",
            )
        }
    }
}
