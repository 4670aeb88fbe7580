package online.meldafen.call

import android.util.Log

import com.facebook.react.common.LifecycleState

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

import org.gallarel.rustcomponents.sdk.Client
import org.gallarel.rustcomponents.sdk.RoomSendQueueUpdate
import org.gallarel.rustcomponents.sdk.SendQueueRoomUpdateListener

/**
 * [SendQueueRoomUpdateListener] клиента.
 *
 * Self-heal: после восстановимой ошибки отправки (`SendError` с `is_recoverable=true`)
 * очередь комнаты перевключается с backoff ([SendQueueReenableBackoff]) — но только когда
 * приложение на экране и live-синк жив ([canEnableNow]).
 */
internal class SendQueueListener(
    private val mrn: MatrixRustNative,
    /** backoff self-heal'а. */
    private val backoff: SendQueueReenableBackoff,
    private val c: Client,
    /** снимок сессии приложения на момент login; на нём же гейтим [canEnableNow]. */
    private val appSession: NetRecovery.AppSessionSnapshot,
    /** epoch клиента на момент регистрации листенера. */
    private val sqEp: Long,
    /** userId этой очереди. */
    private val resolvedUserId: String,
    /** generation клиента, под которым зарегистрирован листенер. */
    private val generation: Long,
) : SendQueueRoomUpdateListener, ReenableJobOwner {

    /**
     * Self-heal: отложенно перевключает очередь комнаты по плану backoff'а.
     *
     * Job стартует LAZY; под [MatrixRustNative.sendQueueReenableJobLock] он регистрируется
     * (с отменой предшественника) до `start()`. Если backoff уже сменился, job отменяется
     * и не запускается.
     */
    fun launchReenable(
        plan: SendQueueReenableBackoff.Plan,
        roomId: String,
        diagThisAttempt: Boolean,
        onEnabled: (() -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null,
    ) {
        // Only announce a real delay. Integer division truncates, so a delay of 1500 ms shows as
        // "1с".
        if (plan.delayMs > 0 && diagThisAttempt) {
            MatrixRustNative.diag(
                "sendQueue: повторное включение через ${plan.delayMs / 1000}с " +
                    "(streak ${plan.attempt}) room=${roomId.take(16)}"
            )
        }
        // The job is created LAZY so it cannot touch the queue before it is registered under the
        // lock. A job started eagerly could run for a backoff that has already been replaced.
        val job = mrn.scope.launch(start = CoroutineStart.LAZY) {
            runReenableJob(
                backoff = backoff,
                plan = plan,
                onEnabled = onEnabled,
                onError = onError,
                diagThisAttempt = diagThisAttempt,
                owner = this@SendQueueListener,
                client = c,
            )
        }
        // The identity check and the swap happen under one lock, so at most one re-enable job is
        // stored for the current backoff. The previous job is cancelled before the new one
        // replaces it.
        val registered = synchronized(MatrixRustNative.sendQueueReenableJobLock) {
            if (MatrixRustNative.sendQueueReenableBackoff !== backoff) {
                // backoff уже сменился — свой job отменяем и не запускаем.
                job.cancel()
                false
            } else {
                MatrixRustNative.sendQueueReenableJob?.cancel()
                MatrixRustNative.sendQueueReenableJob = job
                true
            }
        }
        // Start only after registration has succeeded. A job that lost the race was already
        // cancelled and is never started.
        if (registered) job.start()
    }

    /**
     * Условие сейчас: приложение на экране (RESUMED) и live-синк уже тикает. Авто-включение
     * очереди — только в этом окне.
     */
    override fun canEnableNow(): Boolean = SendQueueReenableBackoff.shouldEnable(
        mrn.reactApplicationContext.lifecycleState == LifecycleState.RESUMED,
        NetRecovery.hasLiveSyncFor(appSession),
    )

    /** Тот же клиент, под которым зарегистрирован листенер, и его сессия всё ещё актуальна. */
    override fun sessionStillMine(): Boolean =
        MatrixRustNative.currentClientEpochOrNull() == sqEp &&
            MatrixRustNative.sessionMatches(resolvedUserId, generation) &&
            NetRecovery.isCurrentAppSession(appSession)

    override fun onUpdate(roomId: String, update: RoomSendQueueUpdate) {
        // Local queue state is applied for every update, including the kinds the when below
        // ignores.
        MatrixRustNative.sqApply(sqEp, roomId, update)
        when (update) {
            // Новое сообщение встало в очередь.
            is RoomSendQueueUpdate.NewLocalEvent -> {
                // A null plan means nothing to schedule. Diag stays off for this path, so new
                // local events never write a diag line.
                backoff.newLocalEvent()?.let { plan -> launchReenable(plan, roomId, false) }
            }
            // Ошибка отправки; восстановимая — перевключаем очередь через backoff.
            is RoomSendQueueUpdate.SendError -> {
                val msg = "SEND ERROR txn=${update.transactionId} recoverable=${update.isRecoverable} " +
                    "err=${update.error}"
                // This decides per room and per current time whether the error goes to diag at
                // level 5. Otherwise it goes to logcat only. Diag gets a 16-char room id, and
                // logcat gets the full one.
                val diagThisAttempt = MatrixRustNative.shouldDiagSendError(
                    roomId,
                    System.currentTimeMillis(),
                )
                if (diagThisAttempt) {
                    MatrixRustNative.diag("sendQueue room=${roomId.take(16)} $msg", Log.WARN)
                } else {
                    Log.w("MatrixRustNative", "sendQueue room=$roomId $msg")
                }
                // DEBUG-баннер в чате.
                MatrixRustEvents.shared?.notifyRoomChanged(
                    "DEBUG:queue: ошибка отправки recoverable=${update.isRecoverable}",
                )
                // Only recoverable errors consult the backoff. A null plan from recoverableError()
                // leaves the queue as it is.
                if (update.isRecoverable) {
                    backoff.recoverableError()?.let { plan ->
                        launchReenable(
                            plan,
                            roomId,
                            diagThisAttempt,
                            onEnabled = ReenableSuccessHandler(diagThisAttempt, roomId),
                            onError = ReenableFailureHandler(diagThisAttempt),
                        )
                    }
                } else {
                    // Невосстановимая ошибка: элемент остаётся в очереди, сообщаем баннером.
                    MatrixRustEvents.shared?.notifyRoomChanged(
                        "DEBUG:queue: НЕвосстановимая ошибка отправки — элемент остался в очереди",
                    )
                }
            }
            // Отправлено — сбрасываем backoff.
            is RoomSendQueueUpdate.SentEvent -> {
                backoff.sentEvent()
                Log.i("MatrixRustNative", "sendQueue room=$roomId sent txn=${update.transactionId} event=${update.eventId}")
            }
            // SDK сам переотправляет event.
            is RoomSendQueueUpdate.RetryEvent -> {
                Log.i("MatrixRustNative", "sendQueue room=$roomId retry txn=${update.transactionId}")
            }
            else -> Unit
        }
    }
}
