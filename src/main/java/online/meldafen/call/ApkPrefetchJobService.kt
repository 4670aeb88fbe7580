package online.meldafen.call

import android.app.job.JobParameters
import android.app.job.JobService
import android.net.Network
import android.os.Build
import android.util.Log

import java.util.concurrent.Executors

/**
 * JobService фоновой предзагрузки APK: выполняет [ApkPrefetch.runJob]
 * на отдельном потоке.
 */
class ApkPrefetchJobService : JobService() {

  // onStartJob вызывается на главном потоке — работу выполняем на отдельном
  // единственном потоке.
  private val worker = Executors.newSingleThreadExecutor()

  /**
   * Flag of the most recently started job; each start replaces it.
   */
  @Volatile
  private var stop: ApkPrefetch.StopFlag? = null

  override fun onStartJob(params: JobParameters?): Boolean {
    val flag = ApkPrefetch.StopFlag()
    stop = flag
    // Сеть, выбранная JobScheduler'ом для этой задачи (API 28+).
    val network: Network? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && params != null) {
      params.network
    } else {
      null
    }
    try {
      worker.execute {
        // A thrown error counts as a request to reschedule.
        val reschedule = try {
          ApkPrefetch.runJob(applicationContext, flag, network)
        } catch (t: Throwable) {
          Log.w("ApkPrefetch", "runJob threw: ${t.message}")
          true // при ошибке — переставляем чтобы попробовать снова позже
        }
        // Если job уже остановлена — jobFinished не зовём.
        if (flag.stopped) return@execute
        // After a stop, the return value of onStopJob has already decided rescheduling.
        try {
          jobFinished(params, reschedule)
        } catch (t: Throwable) {
          Log.w("ApkPrefetch", "jobFinished skipped: ${t.message}")
        }
      }
      // true — работа идёт в фоне, Android ждёт вызова jobFinished.
      return true
    } catch (err: Throwable) {
      // A rejected task, e.g. after shutdown, returns false so no jobFinished is awaited.
      Log.w("ApkPrefetch", "worker rejected: ${err.message}")
      return false
    }
  }

  override fun onStopJob(params: JobParameters?): Boolean {
    // The flag makes the worker skip jobFinished once it returns.
    val flag = stop
    if (flag != null) flag.stopped = true
    // Обрываем текущее соединение загрузки.
    ApkPrefetch.abortConnection()
    // true — попросить JobScheduler повторить задачу позже.
    return true
  }

  override fun onDestroy() {
    // Защита от утечки worker-потока при destroy без явного stop.
    val flag = stop
    if (flag != null) flag.stopped = true
    // shutdown does not interrupt a running task; it only refuses new ones.
    worker.shutdown()
    super.onDestroy()
  }
}
