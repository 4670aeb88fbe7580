package online.meldafen.call

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.Network
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Фоновая предзагрузка обновления под JobScheduler ([ApkPrefetchJobService]).
 *
 * The job downloads the APK that [schedule] named, verifies it with [ApkVerifier] (package, signer,
 * version, server policy) and leaves it as `cacheDir/update.apk`, which ApkUpdaterModule installs
 * without downloading again. A user download has priority: [beginUserDownload] cuts the prefetch
 * connection and waits for the job to let go.
 */
object ApkPrefetch {
  private const val TAG = "ApkPrefetch"
  private const val JOB_ID = 4479
  private const val PREFS = "online.meldafen.call.apk_prefetch"
  private const val KEY_URL = "url"
  private const val KEY_VERSION = "versionCode"
  private const val KEY_OUTCOME = "outcome"
  private const val APK_NAME = "update.apk"
  private const val TMP_NAME = "update.apk.prefetch"
  private const val TIMEOUT_MS = 30_000

  /** Set by [ApkPrefetchJobService.onStopJob]; the download loop polls it. */
  class StopFlag {
    @Volatile
    var stopped: Boolean = false
  }

  private val lock = Object()
  private var jobRunning = false
  private var userDownload = false

  @Volatile
  private var connection: HttpURLConnection? = null

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Запланировать загрузку: "scheduled", или "failed", если JobScheduler отказал. */
  fun schedule(context: Context, url: String, versionCode: Long): String {
    prefs(context).edit()
      .putString(KEY_URL, url)
      .putLong(KEY_VERSION, versionCode)
      .remove(KEY_OUTCOME)
      .apply()
    val job = JobInfo.Builder(JOB_ID, ComponentName(context, ApkPrefetchJobService::class.java))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
      .build()
    val scheduler = context.getSystemService(JobScheduler::class.java)
    return if (scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) "scheduled" else "failed"
  }

  fun cancel(context: Context) {
    context.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
    abortConnection()
    prefs(context).edit().remove(KEY_URL).remove(KEY_VERSION).apply()
  }

  /** Итог последней предзагрузки ("ready", "verify:<reason>", "failed") — один раз, потом null. */
  fun takeOutcome(context: Context): String? {
    val p = prefs(context)
    val outcome = p.getString(KEY_OUTCOME, null)
    p.edit().remove(KEY_OUTCOME).apply()
    return outcome
  }

  /** Answers once, from a worker thread, whether `update.apk` of [versionCode] is downloaded and verified. */
  fun isReady(context: Context, versionCode: Long, callback: (Boolean) -> Unit) {
    Thread({
      val apk = File(context.cacheDir, APK_NAME)
      val ready = apk.isFile && try {
        ApkVerifier.verify(context, apk, versionCode) == versionCode || versionCode <= 0
      } catch (t: Throwable) {
        Log.i(TAG, "isReady: ${t.message}")
        false
      }
      callback(ready)
    }, "apk-prefetch-ready").start()
  }

  /** The policy refused this version: the prefetch must not offer it again. */
  fun forgetReady(context: Context) {
    prefs(context).edit().remove(KEY_URL).remove(KEY_VERSION).remove(KEY_OUTCOME).apply()
  }

  /** Cuts the prefetch connection and waits up to [waitMs] for the job to let go. */
  fun beginUserDownload(waitMs: Long): Boolean {
    synchronized(lock) {
      userDownload = true
      abortConnection()
      val deadline = System.currentTimeMillis() + waitMs
      while (jobRunning) {
        val left = deadline - System.currentTimeMillis()
        if (left <= 0) return false
        lock.wait(left)
      }
      return true
    }
  }

  fun endUserDownload() {
    synchronized(lock) {
      userDownload = false
      lock.notifyAll()
    }
  }

  fun abortConnection() {
    connection?.disconnect()
  }

  /** Runs the job on its worker thread; returns whether JobScheduler should try again later. */
  fun runJob(context: Context, flag: StopFlag, network: Network?): Boolean {
    synchronized(lock) {
      // The user's own download owns the files now.
      if (userDownload) return true
      jobRunning = true
    }
    val tmp = File(context.cacheDir, TMP_NAME)
    try {
      val p = prefs(context)
      val url = p.getString(KEY_URL, null) ?: return false
      val versionCode = p.getLong(KEY_VERSION, 0L)
      download(url, tmp, flag, network)
      // Stopped, or cut by the user's download: whatever arrived is no outcome.
      if (flag.stopped || userDownload) return true
      val code = try {
        ApkVerifier.verify(context, tmp, versionCode)
          .also { ApkVerifier.requirePolicyAllows(context, it, network) }
      } catch (e: ApkVerifier.VerifyException) {
        Log.w(TAG, "prefetch verify failed [${e.reason}]: ${e.message}")
        p.edit().putString(KEY_OUTCOME, "verify:${e.reason}").apply()
        return false
      }
      if (!tmp.renameTo(File(context.cacheDir, APK_NAME))) throw IllegalStateException("rename failed")
      Log.i(TAG, "prefetch ready: versionCode=$code")
      p.edit().putString(KEY_OUTCOME, "ready").remove(KEY_URL).remove(KEY_VERSION).apply()
      return false
    } catch (t: Throwable) {
      if (flag.stopped || userDownload) return true
      Log.w(TAG, "prefetch failed: ${t.message}")
      prefs(context).edit().putString(KEY_OUTCOME, "failed").apply()
      return true
    } finally {
      tmp.delete()
      synchronized(lock) {
        jobRunning = false
        lock.notifyAll()
      }
    }
  }

  private fun download(url: String, out: File, flag: StopFlag, network: Network?) {
    val u = URL(url)
    val conn = (network?.openConnection(u) ?: u.openConnection()) as HttpURLConnection
    connection = conn
    try {
      conn.connectTimeout = TIMEOUT_MS
      conn.readTimeout = TIMEOUT_MS
      val code = conn.responseCode
      if (code != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP $code")
      conn.inputStream.use { input ->
        out.outputStream().use { output ->
          val buf = ByteArray(64 * 1024)
          var received = 0L
          while (!flag.stopped) {
            val n = input.read(buf)
            if (n < 0) break
            output.write(buf, 0, n)
            received += n
          }
          val length = conn.contentLengthLong
          if (!flag.stopped && length >= 0 && received < length) {
            throw IOException("body cut off: $received of $length bytes")
          }
        }
      }
    } finally {
      connection = null
      conn.disconnect()
    }
  }
}
