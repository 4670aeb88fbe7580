package online.meldafen.call

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.PixelCopy
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Нативный снимок окна текущей активности через PixelCopy(Window).
 *
 * PixelCopy копирует уже собранный кадр окна, а не перерисовывает дерево вью.
 *
 * Снимки — временные PNG-файлы screen-*.png в cacheDir; файлы старше
 * 10 минут удаляются перед каждым новым снимком.
 */
class ScreenCaptureModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Ten minutes is 600000 ms. Shots in cacheDir older than this are deleted by the next capture.
   */
  private companion object {
    const val TAG = "ScreenCapture"
    const val SHOT_TTL_MS = 10 * 60 * 1000L
  }

  override fun getName(): String = "ScreenCaptureNative"

  // Поток для колбэков PixelCopy, создаётся лениво.
  private var copyThread: HandlerThread? = null
  private var copyHandler: Handler? = null

  @Synchronized
  private fun handler(): Handler {
    // This runs under the lock, so two concurrent first calls still create only one handler
    // thread.
    copyHandler?.let { return it }
    val ht = HandlerThread("pixelcopy").apply {
      // A daemon thread does not keep the process alive on its own.
      isDaemon = true
      start()
    }
    copyThread = ht
    return Handler(ht.looper).also { copyHandler = it }
  }

  override fun invalidate() {
    // quitSafely still runs callbacks already queued. With the fields nulled, the next handler()
    // call starts a new thread.
    copyThread?.quitSafely()
    copyThread = null
    copyHandler = null
    super.invalidate()
  }

  /**
   * Удаляет из [dir] снимки screen-*.png старше [SHOT_TTL_MS].
   */
  private fun sweepOldShots(dir: File) {
    val cutoff = System.currentTimeMillis() - SHOT_TTL_MS
    // listFiles returns null when the directory cannot be listed, so nothing is swept.
    dir.listFiles()?.forEach { f ->
      if (f.name.startsWith("screen-") && f.name.endsWith(".png") && f.lastModified() < cutoff) {
        // A failed delete is silent, and the next sweep tries the same file again.
        val deleted = f.delete()
        if (deleted) Log.i(TAG, "подметён старый снимок: ${f.name}")
      }
    }
  }

  /**
   * Снимок текущего окна Activity. Отдаёт file://-ссылку на PNG или null
   * (нет активности/старый API/PixelCopy не смог).
   *
   * Вызовы, пришедшие, пока снимок уже делается, не запускают новый, а
   * получают результат текущего.
   */
  @ReactMethod
  fun captureWindow(promise: Promise) {
    // PixelCopy.request with a Window exists only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      android.util.Log.i(TAG, "PixelCopy(Window) требует API 26 — на этой ОС снимок не делаем")
      promise.resolve(null)
      return
    }
    // Идёт уже снимок — встаём в список ожидающих его результата.
    synchronized(waiters) {
      if (busy) {
        waiters.add(promise)
        android.util.Log.i(TAG, "снимок уже делается — жду его результат (ожидающих: ${waiters.size})")
        return
      }
      busy = true
    }
    val activity = reactContext.currentActivity
    if (activity == null) {
      android.util.Log.w(TAG, "нет текущей активности — снимать нечего")
      // Clearing busy lets the next call start its own capture instead of queuing.
      synchronized(waiters) { busy = false }
      promise.resolve(null)
      return
    }
    // Гарантирует, что ответ отдаётся ровно один раз.
    val settled = AtomicBoolean(false)
    activity.runOnUiThread {
      var bitmap: Bitmap? = null
      try {
        val window = activity.window
        val view = window.decorView
        val (w, h) = view.width to view.height
        // decorView is zero-sized before the first layout pass.
        if (w <= 0 || h <= 0) {
          android.util.Log.w(TAG, "окно нулевого размера ($w×$h)")
          settle(settled, promise, null)
          return@runOnUiThread
        }
        val dir = reactContext.cacheDir
        // Перед каждым новым снимком убираем протухшие.
        sweepOldShots(dir)
        // PixelCopy берёт уже собранный кадр окна, а не рисует окно само.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val target = bitmap
        // The callback runs on the pixelcopy thread, so PNG encoding and the file write stay off
        // the UI thread.
        PixelCopy.request(window, target, { copyResult ->
          val hadError = copyResult != PixelCopy.SUCCESS
          if (hadError) {
            android.util.Log.w(TAG, "PixelCopy отказал, код=$copyResult")
            target.recycle()
            settle(settled, promise, null)
            // This returns before the try below, so its finally does not recycle the bitmap a
            // second time.
            return@request
          }
          try {
            val file = File(reactContext.cacheDir, "screen-${UUID.randomUUID()}.png")
            // PNG is lossless, so the quality value is ignored.
            file.outputStream().use { target.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Integer division, so for example 1536 bytes logs as 1KB.
            android.util.Log.i(TAG, "снимок окна ${w}×$h → ${file.length() / 1024}КБ")
            settle(settled, promise, Uri.fromFile(file).toString())
          } catch (e: Exception) {
            android.util.Log.w(TAG, "не удалось записать PNG: ${e.message}")
            settle(settled, promise, null)
          } finally {
            target.recycle()
          }
        }, handler())
      } catch (e: Throwable) {
        // Не только Exception: любая ошибка при съёмке даёт "снимка нет",
        // а не падение приложения.
        android.util.Log.e(TAG, "снимок сорвался: ${e.javaClass.simpleName}", e)
        // bitmap is still null if the failure happened before createBitmap.
        bitmap?.recycle()
        settle(settled, promise, null)
      }
    }
  }

  /**
   * Идемпотентный финиш: обещание и все ожидающие разрешаются строго один
   * раз на запрос, повторные вызовы ничего не делают.
   */
  private fun settle(
    settled: AtomicBoolean,
    promise: Promise,
    answer: String?,
  ) {
    if (!settled.compareAndSet(false, true)) {
      return
    }
    // Снимаем флаг занятости и забираем ожидающих в одном захвате блокировки,
    // чтобы ни один новый ожидающий не потерялся между этими шагами.
    val flock = synchronized(waiters) {
      busy = false
      val copy = waiters.toList()
      waiters.clear()
      copy
    }
    // Promises are resolved outside the lock.
    promise.resolve(answer)
    for (w in flock) w.resolve(answer)
  }

  private val waiters = mutableListOf<Promise>()
  private var busy = false
}
