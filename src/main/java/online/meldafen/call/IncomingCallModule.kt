package online.meldafen.call

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.UUID

/**
 * Нативный модуль входящих звонков через FullScreenIntent.
 *
 * JS зовёт [presentIncomingCall], нативка сама строит уведомление с setFullScreenIntent
 * (или CallStyle на Android 12+). Тап по уведомлению / «Ответить» открывает MainActivity
 * с intent'ом, который проверяется по одноразовому nonce, привязанному к callId.
 * Уведомление автоматически снимается через [TIMEOUT_MS].
 */
class IncomingCallModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  ActivityEventListener {

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * This map is touched from the bridge thread and from the main looper. Every access goes through
   * synchronized(timeouts).
   */
  private val timeouts = HashMap<String, Runnable>()

  init {
    // The listener is registered so that onNewIntent gets called. It is removed again in
    // invalidate.
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String = "IncomingCallNative"

  /**
   * Only the timeouts are dropped here. Stored nonces and posted notifications remain, so a
   * ringing notification can still be tapped until its own timeout.
   */
  override fun invalidate() {
    reactApplicationContext.removeActivityEventListener(this)
    // JS teardown: cancel every pending auto-timeout.
    synchronized(timeouts) {
      timeouts.values.forEach { mainHandler.removeCallbacks(it) }
      timeouts.clear()
    }
    // JS gone → сообщаем lock-screen окну. Обязательно на UI-потоке.
    UiThreadUtil.runOnUiThread { IncomingCallWindow.onJsGone() }
    super.invalidate()
  }

  /**
   * Минимальный контракт NativeEventEmitter: JS подписывается `addListener`, отписывается через
   * `removeListeners`. Модуль эмитит `incomingCallIntent` через [emit].
   */
  @ReactMethod
  fun addListener(eventName: String) { /* no-op */ }

  @ReactMethod
  fun removeListeners(count: Double) { /* no-op */ }

  /**
   * Показать входящий звонок через FullScreenIntent.
   *
   * @param data JS-объект с полями: callId, callerId, callerName, roomId, livekitRoom,
   *             eventId, ownerId.
   * Резолвит true, если уведомление показано, false — если уведомления/канал выключены.
   */
  @ReactMethod
  fun presentIncomingCall(data: ReadableMap, promise: Promise) {
    try {
      val ctx: Context = reactApplicationContext
      val callId = data.getStringOrNull("callId")
      val roomId = data.getStringOrNull("roomId")
      if (callId.isNullOrEmpty() || roomId.isNullOrEmpty()) {
        promise.reject("bad_args", "callId/roomId обязательны")
        return
      }
      val callerId = data.getStringOrNull("callerId").orEmpty()
      // A blank callerName falls back to callerId, and an empty callerId falls back to the generic
      // label. For example, name "  " with id "u1" gives "u1".
      val callerName = data.getStringOrNull("callerName")?.takeIf { it.isNotBlank() }
        ?: callerId.ifEmpty { "Входящий звонок" }
      // If livekitRoom is missing or JS null, it defaults to roomId.
      val livekitRoom = data.getStringOrNull("livekitRoom") ?: roomId
      val eventId = data.getStringOrNull("eventId").orEmpty()
      // ownerId = аккаунт, которому адресован звонок; передаётся в intent и в JS.
      val ownerId = data.getStringOrNull("ownerId").orEmpty()

      ensureChannel(ctx)

      // Per-call single-use nonce, bound to callId and stored in prefs with a TTL. The
      // SHOW/ANSWER PendingIntents carry it; consumption re-checks it.
      val nonce = UUID.randomUUID().toString()
      // Expired entries from earlier calls are pruned first, so the prefs file does not grow with
      // every call. The new nonce is stored before any PendingIntent that carries it can be sent.
      pruneNonces(ctx)
      storeNonce(ctx, callId, nonce)

      // Dismiss, the auto-timeout and dismissAllAndClearNonces all compute the same hash from the
      // callId. Presenting the same callId again replaces the notification instead of adding a
      // second one.
      val notifId = callId.hashCode()

      // Тап по телу уведомления → MainActivity (SHOW). «Ответить» → MainActivity (ANSWER).
      val showPi = buildActivityPi(ctx, callId, callerId, callerName, roomId, livekitRoom, eventId, ownerId, nonce, answer = false)
      val answerPi = buildActivityPi(ctx, callId, callerId, callerName, roomId, livekitRoom, eventId, ownerId, nonce, answer = true)
      val declinePi = buildDeclinePi(ctx, callId)

      val smallIcon = resolveSmallIcon(ctx)

      // Both CallStyle and the framework Person are only used inside this API 31+ branch.
      val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Android 12+: нативный стиль входящего звонка (CallStyle).
        val person = Person.Builder().setName(callerName).build()
        Notification.Builder(ctx, CHANNEL_ID)
          .setSmallIcon(smallIcon)
          .setStyle(Notification.CallStyle.forIncomingCall(person, declinePi, answerPi))
          .setFullScreenIntent(showPi, /* highPriority */ true)
          .setContentIntent(showPi)
          .setOngoing(true)
          .setAutoCancel(false)
          .setCategory(Notification.CATEGORY_CALL)
          .setTimeoutAfter(TIMEOUT_MS)
          .build()
      } else {
        NotificationCompat.Builder(ctx, CHANNEL_ID)
          .setSmallIcon(smallIcon)
          .setContentTitle(callerName)
          .setContentText("Входящий звонок")
          .setCategory(NotificationCompat.CATEGORY_CALL)
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setOngoing(true)
          .setAutoCancel(false)
          .setFullScreenIntent(showPi, /* highPriority */ true)
          .setContentIntent(showPi)
          .setTimeoutAfter(TIMEOUT_MS)
          .addAction(0, "Ответить", answerPi)
          .addAction(0, "Отклонить", declinePi)
          .build()
      }

      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Channels exist only on API 26+. If the channel is missing (null), it is not counted as
      // blocked.
      val channelBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        nm.getNotificationChannel(CHANNEL_ID)?.importance ==
        android.app.NotificationManager.IMPORTANCE_NONE
      if (!nm.areNotificationsEnabled() || channelBlocked) {
        // Уведомления/канал заглушены — ни heads-up, ни fullscreen не покажем.
        // Возвращаем false, чтобы JS-слой показал свой UI.
        Log.w(TAG, "уведомления/канал выключены — native-показ невозможен, fallback на overlay")
        // The notification is not posted, so its nonce is burned right away. No timeout is
        // scheduled and lastColdIncoming stays unchanged in this path.
        removeNonce(ctx, callId)
        promise.resolve(false)
        return
      }
      // Android 14+: full-screen intent может быть запрещён пользователем. Показ не гейтим,
      // только логируем, что будет heads-up.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
        !nm.canUseFullScreenIntent()
      ) {
        Log.w(TAG, "canUseFullScreenIntent=false — покажем как heads-up, не полноэкранно")
      }
      nm.notify(notifId, notification)

      // Remember the most recent incoming so JS mounting after a cold start can pull it
      // via `consumeInitialIncomingCall`.
      lastColdIncoming = ColdIncoming(callId, callerId, callerName, roomId, livekitRoom, eventId, ownerId, System.currentTimeMillis(), nonce)
      // The handler timeout also burns the nonce and drops the map entry. setTimeoutAfter only
      // removes the notification.
      scheduleTimeout(ctx, callId, notifId)

      Log.i(TAG, "presentIncomingCall shown")
      promise.resolve(true)
    } catch (t: Throwable) {
      Log.w(TAG, "presentIncomingCall failed: ${t.message}")
      promise.reject("present_failed", t)
    }
  }

  /** Снять входящее уведомление по callId. */
  @ReactMethod
  fun dismissIncomingCall(callId: String?, promise: Promise) {
    try {
      if (!callId.isNullOrEmpty()) {
        cancelTimeout(callId)
        cancelNotification(reactApplicationContext, callId.hashCode())
        // Burn the nonce — the pending SHOW/ANSWER PIs are rejected afterwards.
        removeNonce(reactApplicationContext, callId)
        if (lastColdIncoming?.callId == callId) lastColdIncoming = null
      }
      promise.resolve(true)
    } catch (t: Throwable) {
      Log.w(TAG, "dismissIncomingCall failed: ${t.message}")
      promise.reject("dismiss_failed", t)
    }
  }

  /** Снять все входящие уведомления, таймауты и nonce. Всегда резолвит true. */
  @ReactMethod
  fun dismissAllIncomingCalls(promise: Promise) {
    try {
      val ctx = reactApplicationContext
      // Drop every live timeout + nonce.
      synchronized(timeouts) {
        timeouts.values.forEach { mainHandler.removeCallbacks(it) }
        timeouts.clear()
      }
      dismissAllAndClearNonces(ctx)
      lastColdIncoming = null
      promise.resolve(true)
    } catch (t: Throwable) {
      Log.w(TAG, "dismissAllIncomingCalls failed: ${t.message}")
      // The promise resolves true even if the teardown threw.
      promise.resolve(true)
    }
  }

  /** True, когда экран заблокирован; null, если KeyguardManager недоступен. */
  @ReactMethod
  fun isKeyguardLocked(promise: Promise) {
    try {
      val km = reactApplicationContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
      // If the keyguard service is unavailable, the promise resolves null instead of a boolean.
      promise.resolve(km?.isKeyguardLocked)
    } catch (t: Throwable) {
      Log.w(TAG, "isKeyguardLocked failed: ${t.message}")
      promise.resolve(null)
    }
  }

  /**
   * Lock-screen UI state from JS: `hold`, `surface` (boolean) и `ack` (положительное число).
   * Передаётся в IncomingCallWindow.onJsState на UI-потоке.
   */
  @ReactMethod
  fun setLockScreenCall(state: ReadableMap?) {
    val ringSurface = state.boolOrFalse("surface")
    val hold = state.boolOrFalse("hold")
    val ackSeq = state.intOrZero("ack")
    // The parsed values are captured on the bridge thread, and IncomingCallWindow is only called
    // on the UI thread.
    UiThreadUtil.runOnUiThread {
      IncomingCallWindow.onJsState(hold, ringSurface, ackSeq)
    }
  }

  /** Запросить разблокировку устройства; промис резолвится результатом IncomingCallWindow. */
  @ReactMethod
  fun requestUnlock(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      IncomingCallWindow.requestUnlock(reactApplicationContext) { promise.resolve(it) }
    }
  }

  /**
   * Cold-start consume: входящий звонок из intent'а текущей activity, иначе — последний
   * показанный, если он не старше [TIMEOUT_MS].
   */
  @ReactMethod
  fun consumeInitialIncomingCall(promise: Promise) {
    try {
      val initial = extractFromIntent(currentActivity?.intent)
      if (initial != null) {
        // Intent path is authoritative (nonce re-checked inside extractFromIntent) —
        // drop any stale snapshot.
        lastColdIncoming = null
        promise.resolve(initial)
        return
      }
      // Fallback: serve the snapshot `presentIncomingCall` stored. One-shot, and only
      // within the ring timeout.
      val cold = lastColdIncoming
      // With presentation at time t, the snapshot is served up to t+45000 and gives null from
      // t+45001 on. The auto-timeout does not clear lastColdIncoming, so this check is what makes
      // it expire.
      if (cold != null && System.currentTimeMillis() - cold.ts <= TIMEOUT_MS) {
        lastColdIncoming = null
        promise.resolve(cold.toShowMap())
        return
      }
      promise.resolve(null)
    } catch (t: Throwable) {
      Log.w(TAG, "consumeInitialIncomingCall failed: ${t.message}")
      promise.resolve(null)
    }
  }

  override fun onNewIntent(intent: Intent?) {
    // Даём IncomingCallWindow применить своё состояние к текущей activity.
    currentActivity?.let { IncomingCallWindow.applyIfNeeded(it) }
    // applyIfNeeded runs for every new intent, including intents that are not call intents, before
    // the payload check.
    val payload = extractFromIntent(intent) ?: return
    Log.i(TAG, "onNewIntent incoming-call intent type=${payload.getString("type")}")
    emit("incomingCallIntent", payload)
  }

  /**
   * Эмитит событие в JS. Ошибку (например, JS ещё не готов) глотаем и логируем.
   */
  private fun emit(eventName: String, body: com.facebook.react.bridge.WritableMap) {
    try {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, body)
    } catch (t: Throwable) {
      Log.w(TAG, "emit($eventName) skipped: ${t.message}")
    }
  }

  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    // no-op: activity result не используется
  }

  private fun extractFromIntent(intent: Intent?): com.facebook.react.bridge.WritableMap? {
    if (intent == null) return null
    val ctx = reactApplicationContext
    // Re-check the live nonce at consumption; a forged flag without a valid nonce is rejected.
    if (!isAuthenticIncomingIntent(ctx, intent)) {
      Log.w(TAG, "extractFromIntent: не наш/неаутентичный intent — отвергаем (возможен спуф)")
      return null
    }
    // Idempotent consume: stamp an extra the first time we surface the intent, so a second
    // extract of the same intent returns null.
    if (intent.getBooleanExtra(EXTRA_CONSUMED, false)) return null
    val answer = intent.getBooleanExtra(EXTRA_ANSWER, false)
    intent.putExtra(EXTRA_CONSUMED, true)
    return com.facebook.react.bridge.Arguments.createMap().apply {
      putString("type", if (answer) "answer" else "show")
      putString("call_id", intent.getStringExtra(EXTRA_CALL_ID).orEmpty())
      putString("caller_id", intent.getStringExtra(EXTRA_CALLER_ID).orEmpty())
      putString("caller_name", intent.getStringExtra(EXTRA_CALLER_NAME).orEmpty())
      putString("room_id", intent.getStringExtra(EXTRA_ROOM_ID).orEmpty())
      putString("livekit_room", intent.getStringExtra(EXTRA_LIVEKIT_ROOM).orEmpty())
      putString("event_id", intent.getStringExtra(EXTRA_EVENT_ID).orEmpty())
      putInt("ring_seq", intent.getIntExtra("online.meldafen.call.incoming.ring_seq", 0))
      putString("owner_id", intent.getStringExtra(EXTRA_OWNER_ID).orEmpty())
      // Для `answer` передаём event_id как generation_nonce.
      if (answer) {
        putString("generation_nonce", intent.getStringExtra(EXTRA_EVENT_ID).orEmpty())
      }
    }
  }

  private fun ensureChannel(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created only once. Afterwards its importance, sound and vibration belong to
    // the user, so changing the values below does not affect a channel that already exists.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Входящие звонки",
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = "Уведомления о входящих аудиозвонках"
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      enableVibration(true)
      // The pattern is a 0 ms delay, then 1000 ms of vibration, 800 ms of pause and another 1000
      // ms of vibration.
      vibrationPattern = longArrayOf(0, 1000, 800, 1000)
      setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
    }
    nm.createNotificationChannel(channel)
  }

  private fun buildActivityPi(
    ctx: Context,
    callId: String,
    callerId: String,
    callerName: String,
    roomId: String,
    livekitRoom: String,
    eventId: String,
    ownerId: String,
    nonce: String,
    answer: Boolean,
  ): PendingIntent {
    val intent = Intent().apply {
      setClassName(ctx.packageName, MAIN_ACTIVITY)
      action = if (answer) ACTION_ANSWER_ACTIVITY else ACTION_SHOW_ACTIVITY
      // With SINGLE_TOP, if MainActivity is already on top it receives this intent through
      // onNewIntent instead of being started again. That is why [onNewIntent] also extracts the
      // payload.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra(if (answer) EXTRA_ANSWER else EXTRA_INCOMING, true)
      // Per-call nonce + call binding, re-validated at consumption (see [isAuthenticIncomingIntent]).
      putExtra(EXTRA_NONCE, nonce)
      putExtra(EXTRA_CALL_ID, callId)
      putExtra(EXTRA_CALLER_ID, callerId)
      putExtra(EXTRA_CALLER_NAME, callerName)
      putExtra(EXTRA_ROOM_ID, roomId)
      putExtra(EXTRA_LIVEKIT_ROOM, livekitRoom)
      putExtra(EXTRA_EVENT_ID, eventId)
      putExtra(EXTRA_OWNER_ID, ownerId)
    }
    // FLAG_IMMUTABLE stops the sender from changing the extras, including the nonce. On Android
    // 12+ a mutability flag has to be set.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // Разные requestCode для SHOW и ANSWER, иначе два PI с одинаковым extras'ом схлопываются.
    val requestCode = callId.hashCode() xor if (answer) 0x0A else 0x00
    return PendingIntent.getActivity(ctx, requestCode, intent, flags)
  }

  private fun buildDeclinePi(ctx: Context, callId: String): PendingIntent {
    val intent = Intent(ctx, IncomingCallActionReceiver::class.java).apply {
      action = ACTION_DECLINE
      putExtra(EXTRA_CALL_ID, callId)
    }
    return PendingIntent.getBroadcast(
      ctx,
      callId.hashCode() xor 0x0D,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun resolveSmallIcon(ctx: Context): Int {
    // mipmap `ic_launcher`; если не нашли — системный fallback, чтобы уведомление не упало.
    val id = ctx.resources.getIdentifier("ic_launcher", "mipmap", ctx.packageName)
    // getIdentifier returns 0 when there is no such resource, so a zero id falls back to the
    // system icon.
    return if (id != 0) id else android.R.drawable.sym_call_incoming
  }

  private fun scheduleTimeout(ctx: Context, callId: String, notifId: Int) {
    // Any older runnable for this callId is cancelled first. Presenting the same call again
    // therefore restarts the 45 s window and does not leave an earlier removal pending.
    cancelTimeout(callId)
    val runnable = Runnable {
      // The runnable removes its own map entry under the lock, since it runs on the main thread
      // while the bridge thread also changes the map.
      synchronized(timeouts) { timeouts.remove(callId) }
      Log.i(TAG, "auto-timeout: снимаем зависший входящий")
      cancelNotification(ctx, notifId)
      removeNonce(ctx, callId)
    }
    synchronized(timeouts) { timeouts[callId] = runnable }
    mainHandler.postDelayed(runnable, TIMEOUT_MS)
  }

  private fun cancelTimeout(callId: String) {
    val old = synchronized(timeouts) { timeouts.remove(callId) }
    if (old != null) mainHandler.removeCallbacks(old)
  }

  private fun cancelNotification(ctx: Context, notifId: Int) {
    try {
      (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notifId)
    } catch (t: Throwable) {
      Log.w(TAG, "cancelNotification failed: ${t.message}")
    }
  }

  // --- nonce store (SharedPreferences) ---

  private fun storeNonce(ctx: Context, callId: String, nonce: String) = Companion.storeNonce(ctx, callId, nonce)
  private fun removeNonce(ctx: Context, callId: String) = Companion.clearNonce(ctx, callId)

  /**
   * A null map, a missing key and a JS null all give null here.
   */
  private fun ReadableMap?.getStringOrNull(key: String): String? =
    if (this == null || !hasKey(key) || isNull(key)) null else getString(key)

  /** Безопасно читает boolean из lock-screen bridge `setLockScreenCall`. */
  private fun ReadableMap?.boolOrFalse(key: String): Boolean {
    if (this == null) return false
    return try {
      // A key of the wrong type gives false instead of throwing.
      hasKey(key) && getType(key) == ReadableType.Boolean && getBoolean(key)
    } catch (_: Throwable) { false }
  }

  /** Безопасно читает положительное число (`ack`) из lock-screen bridge. */
  private fun ReadableMap?.intOrZero(key: String): Int {
    if (this == null) return 0
    return try {
      if (hasKey(key) && getType(key) == ReadableType.Number) {
        val value = getDouble(key)
        // Only finite positive values are kept, and toInt truncates and saturates. For example 3.9
        // gives 3, 0.5 gives 0, -2 gives 0 and 1e12 gives 2147483647.
        if (value.isFinite() && value > 0.0) value.toInt() else 0
      } else {
        0
      }
    } catch (_: Throwable) { 0 }
  }

  /**
   * Snapshot of the most recent incoming `presentIncomingCall` posted, plus when. Lets JS pull
   * it via `consumeInitialIncomingCall`. Process-scoped; cleared on consume / dismiss.
   */
  data class ColdIncoming(
    val callId: String,
    val callerId: String,
    val callerName: String,
    val roomId: String,
    val livekitRoom: String,
    val eventId: String,
    val ownerId: String,
    val ts: Long,
    /** The nonce stored for this call. */
    val nonce: String,
  ) {
    fun toShowMap(): com.facebook.react.bridge.WritableMap =
      com.facebook.react.bridge.Arguments.createMap().apply {
        putString("type", "show")
        putString("call_id", callId)
        putString("caller_id", callerId)
        putString("caller_name", callerName)
        putString("room_id", roomId)
        putString("livekit_room", livekitRoom)
        putString("event_id", eventId)
        // ring_seq derived from call + nonce.
        putInt("ring_seq", IncomingCallWindow.ringSeqFor(callId, nonce))
        putString("owner_id", ownerId)
      }
  }

  companion object {
    private const val TAG = "IncomingCallModule"
    const val CHANNEL_ID = "online.meldafen.call.incoming"
    const val EXTRA_INCOMING = "arcary_incoming_call"
    const val EXTRA_ANSWER = "arcary_incoming_answer"
    const val EXTRA_NONCE = "arcary_incoming_nonce"
    const val EXTRA_CALL_ID = "call_id"
    const val EXTRA_CALLER_ID = "caller_id"
    const val EXTRA_CALLER_NAME = "caller_name"
    const val EXTRA_ROOM_ID = "room_id"
    const val EXTRA_LIVEKIT_ROOM = "livekit_room"
    const val EXTRA_EVENT_ID = "event_id"
    const val EXTRA_OWNER_ID = "owner_id"
    /** idempotency флаг: ставится при первом surfacing'е intent'а — см. extractFromIntent. */
    private const val EXTRA_CONSUMED = "online.meldafen.call.incoming.consumed"
    const val ACTION_DECLINE = "online.meldafen.call.DECLINE_CALL"
    // Distinct actions for the SHOW and ANSWER activity intents.
    private const val ACTION_SHOW_ACTIVITY = "online.meldafen.call.SHOW_INCOMING_CALL"
    private const val ACTION_ANSWER_ACTIVITY = "online.meldafen.call.ANSWER_INCOMING_CALL"
    private const val MAIN_ACTIVITY = "online.meldafen.call.MainActivity"
    /** Авто-снятие зависшего входящего. */
    private const val TIMEOUT_MS = 45_000L
    /** TTL nonce-а (больше TIMEOUT_MS с запасом). */
    private const val NONCE_TTL_MS = 90_000L
    /** Last incoming, consumed-on-read by `consumeInitialIncomingCall`. See ColdIncoming. */
    @Volatile internal var lastColdIncoming: ColdIncoming? = null

    // === per-call single-use nonce store (SharedPreferences) ===
    private const val NONCE_PREFS = "online.meldafen.call.incoming_nonces"

    private fun nowMs(): Long = System.currentTimeMillis()

    private fun noncePrefs(ctx: Context) =
      ctx.getSharedPreferences(NONCE_PREFS, Context.MODE_PRIVATE)

    /** Сохранить nonce для callId с TTL. Формат value: "nonce:expiryMs". */
    fun storeNonce(ctx: Context, callId: String, nonce: String) {
      try {
        noncePrefs(ctx).edit()
          .putString(callId, "$nonce:${nowMs() + NONCE_TTL_MS}")
          .apply()
      } catch (t: Throwable) {
        Log.w(TAG, "storeNonce failed: ${t.message}")
      }
    }

    /** Удалить nonce — после этого intent'ы с ним не проходят проверку. */
    fun clearNonce(ctx: Context, callId: String) {
      try {
        noncePrefs(ctx).edit().remove(callId).apply()
      } catch (t: Throwable) {
        Log.w(TAG, "clearNonce failed: ${t.message}")
      }
    }

    /** Удалить просроченные nonce. */
    fun pruneNonces(ctx: Context) {
      try {
        val prefs = noncePrefs(ctx)
        val now = nowMs()
        val ed = prefs.edit()
        var removed = 0
        prefs.all.forEach { (k, v) ->
          val exp = (v as? String)?.substringAfterLast(':')?.toLongOrNull() ?: 0L
          if (exp < now) {
            ed.remove(k)
            removed++
          }
        }
        // The editor is only applied when at least one entry was removed, so a prune that finds
        // nothing does no write.
        if (removed > 0) ed.apply()
      } catch (t: Throwable) {
        Log.w(TAG, "pruneNonces failed: ${t.message}")
      }
    }

    /**
     * Аутентичность входящего intent'а: нужен флаг SHOW/ANSWER, call_id и nonce, совпадающий
     * с сохранённым для того же call_id и ещё не просроченный.
     */
    fun isAuthenticIncomingIntent(ctx: Context, intent: Intent?): Boolean {
      if (intent == null) return false
      val flagged = intent.getBooleanExtra(EXTRA_ANSWER, false) ||
        intent.getBooleanExtra(EXTRA_INCOMING, false)
      // The intent needs either the ANSWER or the SHOW flag. Without one, a call_id and nonce
      // alone are never enough.
      if (!flagged) return false
      val callId = intent.getStringExtra(EXTRA_CALL_ID)
      val gotNonce = intent.getStringExtra(EXTRA_NONCE)
      if (callId.isNullOrEmpty() || gotNonce.isNullOrEmpty()) return false
      val stored = try {
        noncePrefs(ctx).getString(callId, null)
      } catch (_: Throwable) {
        null
      } ?: return false
      // The stored value has the form "nonce:expiryMs", so the split is on the last colon. For a
      // nonce stored at time t, the value ends in ":" followed by t + 90000, and everything before
      // that colon is compared with the nonce from the intent.
      val storedNonce = stored.substringBeforeLast(':')
      val expiry = stored.substringAfterLast(':').toLongOrNull() ?: 0L
      // The nonce is valid up to and including its expiry millisecond. A stored value that has no
      // parsable expiry counts as 0 and is always rejected.
      return storedNonce == gotNonce && expiry >= nowMs()
    }

    /** Снять уведомления всех звонков с сохранённым nonce и очистить все nonce. */
    fun dismissAllAndClearNonces(ctx: Context) {
      try {
        val prefs = noncePrefs(ctx)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Cancel every ringing notification by callId-hash then wipe all nonces.
        prefs.all.keys.forEach { callId ->
          try {
            // The notification id is the same callId hash that presentIncomingCall used. Only
            // calls that still have a stored nonce get cancelled here.
            nm?.cancel(callId.hashCode())
          } catch (t: Throwable) {
            Log.w(TAG, "cancel on teardown failed: ${t.message}")
          }
        }
        // Every nonce is cleared, so any PendingIntent that is still pending fails the
        // authenticity check afterwards.
        prefs.edit().clear().apply()
      } catch (t: Throwable) {
        Log.w(TAG, "dismissAllAndClearNonces failed: ${t.message}")
      }
    }

  }
}
