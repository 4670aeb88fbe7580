package online.meldafen.call

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * «Отклонить» из уведомления входящего звонка: снимает уведомление и сжигает nonce, так что
 * SHOW/ANSWER этого звонка больше не проходят проверку.
 */
class IncomingCallActionReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != IncomingCallModule.ACTION_DECLINE) return
    val callId = intent.getStringExtra(IncomingCallModule.EXTRA_CALL_ID)
    if (callId.isNullOrEmpty()) return
    Log.i(TAG, "decline")
    // The module posts the notification under the callId's hash.
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .cancel(callId.hashCode())
    IncomingCallModule.clearNonce(context, callId)
    // As on dismiss, a declined call is no longer offered to JS by consumeInitialIncomingCall.
    if (IncomingCallModule.lastColdIncoming?.callId == callId) IncomingCallModule.lastColdIncoming = null
  }

  companion object {
    private const val TAG = "IncomingCallAction"
  }
}
