package online.meldafen.call

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.view.WindowManager
import java.lang.ref.WeakReference

/**
 * Окно входящего звонка поверх экрана блокировки. Вызывается только на UI-потоке (кроме
 * [ringSeqFor]).
 *
 * The activity is shown over the lock screen and turns the screen on while its intent is an
 * authentic, not yet acknowledged call intent, or while JS holds the lock-screen call UI
 * ([onJsState]).
 */
object IncomingCallWindow {
  private const val EXTRA_RING_SEQ = "online.meldafen.call.incoming.ring_seq"

  private var activityRef: WeakReference<Activity>? = null
  private var jsHold = false
  private var jsSurface = false
  private var ackSeq = 0

  /** ring_seq derived from call + nonce: the same for both taps of one ring, new for each ring. */
  fun ringSeqFor(callId: String, nonce: String): Int = "$callId:$nonce".hashCode() and 0x7fffffff

  /** Applies the window settings the activity's intent and the JS state call for. Idempotent. */
  fun applyIfNeeded(activity: Activity) {
    activityRef = WeakReference(activity)
    val intent = activity.intent
    var ringing = false
    if (IncomingCallModule.isAuthenticIncomingIntent(activity, intent)) {
      val callId = intent.getStringExtra(IncomingCallModule.EXTRA_CALL_ID).orEmpty()
      val nonce = intent.getStringExtra(IncomingCallModule.EXTRA_NONCE).orEmpty()
      val seq = ringSeqFor(callId, nonce)
      // The intent path hands this to JS as ring_seq, like the cold snapshot does.
      intent.putExtra(EXTRA_RING_SEQ, seq)
      ringing = seq != ackSeq
    }
    setOverLockScreen(activity, ringing || jsHold || jsSurface)
  }

  fun onJsState(hold: Boolean, ringSurface: Boolean, ackSeq: Int) {
    jsHold = hold
    jsSurface = ringSurface
    if (ackSeq > 0) this.ackSeq = ackSeq
    activityRef?.get()?.let(::applyIfNeeded)
  }

  fun onJsGone() {
    jsHold = false
    jsSurface = false
    activityRef?.get()?.let(::applyIfNeeded)
  }

  /** Calls back exactly once: true when the device is (or becomes) unlocked. */
  fun requestUnlock(context: Context, callback: (Boolean) -> Unit) {
    val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    if (km == null || !km.isKeyguardLocked) return callback(km != null)
    val activity = activityRef?.get()
    if (activity == null || activity.isFinishing || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return callback(false)
    }
    km.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {
      override fun onDismissSucceeded() = callback(true)
      override fun onDismissError() = callback(false)
      override fun onDismissCancelled() = callback(false)
    })
  }

  private fun setOverLockScreen(activity: Activity, on: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(on)
      activity.setTurnScreenOn(on)
    } else {
      @Suppress("DEPRECATION")
      val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      if (on) activity.window.addFlags(flags) else activity.window.clearFlags(flags)
    }
    val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    if (on) activity.window.addFlags(keepOn) else activity.window.clearFlags(keepOn)
  }
}
