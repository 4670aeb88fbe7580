package online.meldafen.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service: держит процесс на переднем плане, чтобы синхронизация Matrix шла и в фоне.
 *
 * It is switched by JS through [ForegroundSyncModule]; the switch is persisted, so
 * [ArcaryBootReceiver] can read it without React.
 */
class ArcaryForegroundService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (!isEnabled(this)) {
      stopSelf()
      return START_NOT_STICKY
    }
    ensureChannel(this)
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setContentTitle("Arcary")
      .setContentText("Синхронизация сообщений")
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setShowWhen(false)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(NOTIF_ID, notification)
    }
    Log.i(TAG, "foreground sync started")
    return START_STICKY
  }

  /** The data-sync time limit was reached (API 35): the system wants the service gone. */
  override fun onTimeout(startId: Int, fgsType: Int) {
    Log.w(TAG, "foreground sync timed out")
    stopSelf()
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    private const val TAG = "ArcaryForegroundService"
    private const val CHANNEL_ID = "arcary_sync"
    private const val NOTIF_ID = 4477
    private const val PREFS = "online.meldafen.call.foreground_sync"
    private const val KEY_ENABLED = "enabled"

    /** Включена ли фоновая синхронизация (сохранённый переключатель). */
    fun isEnabled(context: Context): Boolean =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    /** Persists the switch and starts or stops the service to match it. */
    fun setEnabled(context: Context, enabled: Boolean) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean(KEY_ENABLED, enabled).apply()
      val intent = Intent(context, ArcaryForegroundService::class.java)
      if (enabled) ContextCompat.startForegroundService(context, intent) else context.stopService(intent)
    }

    private fun ensureChannel(ctx: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (nm.getNotificationChannel(CHANNEL_ID) != null) return
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Синхронизация", NotificationManager.IMPORTANCE_LOW).apply {
          setShowBadge(false)
          setSound(null, null)
        }
      )
    }
  }
}
