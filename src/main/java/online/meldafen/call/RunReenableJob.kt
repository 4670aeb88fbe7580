/*
 * Runs one backoff attempt as a suspend job: sleeps, polls until re-enabling is possible, then
 * switches all send queues back on. Each wait and each step under the lock first checks that
 * `plan.token` is still current in `backoff` and that `owner` still owns the session, and returns
 * silently otherwise. `clientLifecycleMutex` makes the final check, the token claim and the enable
 * call one step.
 */
package online.meldafen.call

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.gallarel.rustcomponents.sdk.Client

/**
 * Повторное включение очередей отправки по плану [SendQueueReenableBackoff.Plan]: ждёт
 * [SendQueueReenableBackoff.Plan.delayMs], пока включение невозможно — перепроверяет каждые 30 с,
 * затем под [MatrixRustNative.clientLifecycleMutex] забирает claim и включает очереди.
 *
 * [onEnabled]/[onError], если заданы, заменяют стандартное логирование успеха/ошибки.
 */
internal suspend fun runReenableJob(
    plan: SendQueueReenableBackoff.Plan,
    owner: ReenableJobOwner,
    backoff: SendQueueReenableBackoff,
    onEnabled: (() -> Unit)?,
    diagThisAttempt: Boolean,
    client: Client,
    onError: ((Throwable) -> Unit)?,
) {
    // A zero or negative delay skips the first sleep.
    if (plan.delayMs > 0) delay(plan.delayMs)
    while (true) {
        // Пока включить нельзя — ждём, но только пока план актуален и сессия наша.
        while (!owner.canEnableNow()) {
            // Checked before every 30-second sleep, so a newer plan or a lost session ends the job
            // within one poll.
            if (!backoff.isCurrent(plan.token) || !owner.sessionStillMine()) return
            delay(30_000L)
        }
        if (!owner.sessionStillMine() || !backoff.isCurrent(plan.token)) return
        var deferred = false
        var reenabled = false
        val mutex = MatrixRustNative.clientLifecycleMutex
        // Locked before the try, so the finally block only unlocks a mutex this job holds.
        mutex.lock()
        try {
            if (!owner.canEnableNow()) {
                // Под мьютексом включение снова стало невозможным — повторим ожидание.
                deferred = true
            } else if (owner.sessionStillMine() && backoff.claim(plan.token)) {
                try {
                    client.enableAllSendQueues(true)
                    reenabled = true
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops instead of the error being
                    // logged as a failed enable.
                    throw e
                } catch (t: Throwable) {
                    if (onError != null) {
                        onError(t)
                    } else if (diagThisAttempt) {
                        MatrixRustNative.diag("sendQueue: re-enable failed: ${t.message}", Log.WARN)
                    } else {
                        Log.w("MatrixRustNative", "sendQueue: re-enable failed: ${t.message}")
                    }
                }
            }
        } finally {
            mutex.unlock()
        }
        if (deferred) {
            // A deferred pass goes back to polling only while the plan and session are still
            // valid.
            if (owner.sessionStillMine() && backoff.isCurrent(plan.token)) continue
            return
        }
        // Reached when the session was lost, the claim was refused or the enable call threw, and
        // none of these is retried.
        if (!reenabled) return
        break
    }
    if (onEnabled != null) {
        onEnabled()
    } else if (diagThisAttempt) {
        MatrixRustNative.diag(
            "sendQueue: авто-реанимация очереди после recoverable-ошибки (streak ${plan.attempt})",
        )
    } else {
        Log.i(
            "MatrixRustNative",
            "sendQueue: очередь включена обратно (streak ${plan.attempt})",
        )
    }
    // If `shared` is null, no room-change notice is sent.
    MatrixRustEvents.shared?.notifyRoomChanged("DEBUG:queue: очередь включена обратно (авто-реанимация)")
}
