/*
 * Runs a foreground service that keeps the process in the foreground while an APK downloads, and
 * shows a low-importance progress notification. Callers use start to launch it at 0%,
 * publishProgress to repost the notification under the same id, and stop to end the service and
 * cancel that notification. The shared volatile running flag is set once startForeground succeeds
 * and cleared on failure or destroy. It gates publishProgress so no progress is posted while the
 * service isn't in the foreground.
 */
package online.meldafen.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service: держит процесс на переднем плане во время загрузки APK.
 *
 * Уведомление: показывает текущий прогресс загрузки.
 */
class ApkDownloadService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Rebuilds the notification from the intent's percent, which is 0 when the intent or extra is
   * absent, then promotes the service. Any failure, such as the system refusing the foreground
   * start, clears running and stops the service instead of crashing.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    try {
      ensureChannel(this)
      val percent = intent?.getIntExtra(EXTRA_PERCENT, 0) ?: 0
      val notification = buildNotification(this, percent)
      // From Android 14 the foreground service type must be passed explicitly; data sync is
      // declared here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
          NOTIF_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
      } else {
        startForeground(NOTIF_ID, notification)
      }
      // Set only after startForeground returns, so publishProgress stays silent until the service
      // owns the notification.
      running = true
      Log.i(TAG, "apk-download FGS started")
    } catch (t: Throwable) {
      Log.w(TAG, "startForeground failed: ${t.message}")
      running = false
      stopSelf()
    }
    // Not sticky: if the process is killed, the system does not recreate the service, and start
    // must be called again.
    return Service.START_NOT_STICKY
  }

  /**
   * The system calls this when the data-sync foreground time limit runs out; the service has to
   * stop promptly.
   */
  @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
  override fun onTimeout(startId: Int, fgsType: Int) {
    Log.w(TAG, "apk-download FGS timeout (type=$fgsType) — stopSelf")
    stopSelf()
  }

  /**
   * The older single-argument timeout callback is handled the same way.
   */
  @Suppress("OVERRIDE_DEPRECATION")
  override fun onTimeout(startId: Int) {
    Log.w(TAG, "apk-download FGS onTimeout(startId) — stopSelf")
    stopSelf()
  }

  override fun onDestroy() {
    // Cleared before the notification is removed, so later publishProgress calls don't post it
    // again.
    running = false
    try {
      @Suppress("DEPRECATION")
      stopForeground(STOP_FOREGROUND_REMOVE)
    } catch (t: Throwable) {
      Log.w(TAG, "stopForeground skipped: ${t.message}")
    }
    Log.i(TAG, "apk-download FGS destroyed")
    super.onDestroy()
  }

  companion object {
    private const val TAG = "ApkDownloadFgs"
    /**
     * One id is shared by startForeground, notify and cancel, so progress updates replace the
     * foreground notification in place.
     */
    private const val NOTIF_ID = 4478
    private const val EXTRA_PERCENT = "percent"

    /** Канал только для уведомления загрузки. */
    const val CHANNEL_ID = "arcary_apk_update"

    /**
     * Volatile so values written in the service callbacks are visible to callers of
     * publishProgress on other threads.
     */
    @Volatile
    var running: Boolean = false
      private set

    /** Запускает сервис с минимальным стартовым уведомлением (процент = 0). */
    fun start(ctx: Context) {
      val intent = Intent(ctx, ApkDownloadService::class.java).putExtra(EXTRA_PERCENT, 0)
      ContextCompat.startForegroundService(ctx, intent)
    }

    /**
     * Stops the service and also cancels the notification id directly, each in its own try so one
     * failure doesn't skip the other.
     */
    fun stop(ctx: Context) {
      try {
        ctx.stopService(Intent(ctx, ApkDownloadService::class.java))
      } catch (t: Throwable) {
        Log.w(TAG, "stopService skipped: ${t.message}")
      }
      try {
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
          .cancel(NOTIF_ID)
      } catch (t: Throwable) {
        Log.w(TAG, "cancel notification skipped: ${t.message}")
      }
    }

    /** Обновляет уведомление с текущим процентом — не трогает сам FGS-state. */
    fun publishProgress(ctx: Context, percent: Int) {
      if (!running) return
      try {
        val n = buildNotification(ctx, percent)
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
          .notify(NOTIF_ID, n)
      } catch (t: Throwable) {
        Log.w(TAG, "publishProgress skipped: ${t.message}")
      }
    }

    private fun ensureChannel(ctx: Context) {
      // Notification channels exist only from Android 8; earlier versions rely on the builder's
      // priority.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // The channel is created once; an existing one is reused as is.
      if (nm.getNotificationChannel(CHANNEL_ID) != null) return
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Обновление Arcary",
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = "Ход загрузки обновления приложения"
        setShowBadge(false)
        enableVibration(false)
        setSound(null, null)
      }
      nm.createNotificationChannel(channel)
    }

    private fun buildNotification(ctx: Context, percent: Int): Notification {
      // Clamped for the text and bar, e.g. 130 shows 100% and -5 shows 0%.
      val pct = percent.coerceIn(0, 100)
      // Tapping opens the app's launcher activity; if the package has none, the notification gets
      // no content intent.
      val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      }
      val pendingFlags =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      val contentIntent = launch?.let {
        PendingIntent.getActivity(ctx, 0, it, pendingFlags)
      }
      // Ongoing and alert-once, so repeated progress posts update silently and can't be swiped
      // away.
      return NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(resolveSmallIcon(ctx))
        .setContentTitle("Arcary")
        .setContentText("Загрузка обновления… $pct%")
        .setProgress(100, pct, false)
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setShowWhen(false)
        .build()
    }

    /**
     * getIdentifier returns 0 when no ic_launcher mipmap exists, and then the system download icon
     * is used.
     */
    private fun resolveSmallIcon(ctx: Context): Int {
      // Берём launcher ic_launcher если есть, иначе системный download.
      val launcher = ctx.resources.getIdentifier("ic_launcher", "mipmap", ctx.packageName)
      return if (launcher != 0) launcher else android.R.drawable.stat_sys_download
    }
  }
}
