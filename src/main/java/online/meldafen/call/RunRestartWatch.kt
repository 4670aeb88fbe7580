/*
 * After 15 seconds, logs a warning that the sync restart has not finished.
 */
package online.meldafen.call

import android.util.Log

import kotlinx.coroutines.delay

internal suspend fun runRestartWatch() {
    delay(15_000L)
    MatrixRustNative.appendDiag(
        "net-recover: перезапуск синка не закончился за 15000 мс " +
            "(мьютекс жизненного цикла или start())",
        Log.WARN,
    )
}
