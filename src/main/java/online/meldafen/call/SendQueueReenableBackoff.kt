package online.meldafen.call

/**
 * Планирование отложенного пере-включения очереди отправки.
 *
 * Задержка растёт с серией recoverable-ошибок: 5с / 10с / 20с / … / max 5 минут.
 *
 *  - серия растёт ТОЛЬКО на recoverable-ошибках;
 *  - успешная отправка события обнуляет серию;
 *  - новое локальное событие обнуляет серию и планирует немедленную попытку;
 *  - пере-включение разрешено только на переднем плане и при живой
 *    синхронизации ([shouldEnable]).
 *
 * Каждый план получает новый token; устаревшие планы отсекаются через
 * [isCurrent] и [claim].
 */
class SendQueueReenableBackoff {

    /**
     * attempt is 0 for the immediate plan made by newLocalEvent.
     */
    data class Plan(val token: Long, val delayMs: Long, val attempt: Int)

    private var scheduled = false
    private var token = 0L
    private var recoverableStreak = 0

    @Synchronized
    fun recoverableError(): Plan? {
        // Only one plan is pending at a time. Errors that arrive while it waits do not lengthen
        // the streak.
        if (scheduled) return null
        // The cap stops the counter from overflowing.
        if (recoverableStreak < Int.MAX_VALUE) recoverableStreak++
        return planLocked(recoverableStreak, delayMs(recoverableStreak))
    }

    @Synchronized
    fun newLocalEvent(): Plan? {
        if (recoverableStreak == 0 && !scheduled) return null
        recoverableStreak = 0
        // A new token invalidates any plan that was already pending.
        return planLocked(0, 0L)
    }

    @Synchronized
    fun sentEvent() {
        // The pending plan, if any, stays valid with its old delay.
        recoverableStreak = 0
    }

    @Synchronized
    fun isCurrent(token: Long): Boolean = scheduled && this.token == token

    @Synchronized
    fun claim(token: Long): Boolean {
        // Only the first claim of the current token succeeds.
        if (!isCurrent(token)) return false
        scheduled = false
        return true
    }

    @Synchronized
    fun cancel() {
        scheduled = false
        recoverableStreak = 0
        token++
    }

    private fun planLocked(attempt: Int, delayMs: Long): Plan {
        scheduled = true
        token++
        return Plan(token, delayMs, attempt)
    }

    companion object {
        internal fun delayMs(attempt: Int): Long {
            // Attempts below 1 count as 1. Examples: 1 gives 5000, 2 gives 10000, 3 gives 20000,
            // and 7 gives 320000, which is capped to 300000.
            val n = attempt.coerceAtLeast(1) - 1
            val backoff = 5_000L * (1L shl n.coerceAtMost(10))
            return backoff.coerceAtMost(300_000L)
        }

        internal fun shouldEnable(foreground: Boolean, liveSync: Boolean): Boolean = foreground && liveSync
    }
}
