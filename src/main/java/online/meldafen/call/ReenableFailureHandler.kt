package online.meldafen.call

import android.util.Log

/** Колбэк ошибки повторного включения очередей отправки: диагностика или предупреждение в лог. */
internal class ReenableFailureHandler(
    private val diagThisAttempt: Boolean,
) : (Throwable) -> Unit {
    /**
     * Produces the same messages as runReenableJob's default failure logging when no handler is
     * given.
     */
    override fun invoke(t: Throwable) {
        if (diagThisAttempt) {
            MatrixRustNative.diag("sendQueue: re-enable failed: ${t.message}", Log.WARN)
        } else {
            Log.w("MatrixRustNative", "sendQueue: re-enable failed: ${t.message}")
        }
    }
}
