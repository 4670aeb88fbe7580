/*
 * Downloads an update APK over HTTP into the app cache, verifies it and hands it to the platform
 * PackageInstaller, exposing each step to React Native JS through promise methods and
 * DeviceEventEmitter events. downloadAndInstall runs on one background thread:
 * runDownloadAndInstall either reuses a verified cached APK or loops over downloadOnce with retry
 * pauses, and every successful path ends in finalizeAndInstall, launchInstaller and a session
 * commit. A partial download survives across attempts as a part file plus a three-line meta file.
 * It is resumed with Range/If-Range only when the meta matches the URL key, the stored strong ETag
 * and the total size. The install outcome arrives later through a per-session broadcast receiver,
 * which may defer the system confirmation screen until the host resumes; the fields
 * pendingSessionId, pendingConfirm, pendingApkFile and currentStatusReceiver connect the commit to
 * that receiver.
 */
package online.meldafen.call

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.channels.ClosedByInterruptException
import java.security.MessageDigest
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Скачивает APK обновления, проверяет его и ставит через
 * PackageInstaller-сессию. Если приложение не на переднем плане, системный
 * диалог подтверждения откладывается до возврата хоста.
 *
 * JS ↔ native:
 *  - загрузка идёт в фоновом потоке ([downloadExecutor]);
 *  - прогресс, повторы и ошибки уходят событиями DeviceEventEmitter;
 *  - исход системной установки приходит асинхронно статусным broadcast'ом
 *    и отдаётся в JS событием apkInstallResult.
 */
class ApkUpdaterModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Limits, timeouts and JS-facing labels shared by the download, retry and install paths. The
     * CODE_* strings and the two label functions are not private, so they form the contract for
     * the event payloads.
     */
    companion object {
        private const val TAG = "ApkUpdaterModule"
        /**
         * Name of the single entry that launchInstaller writes into each installer session.
         */
        private const val WRITE_NAME = "arcary-update"

        // Жёсткий потолок размера APK на всех попытках, включая возобновлённые.
        private const val MAX_APK_SIZE = 700_000_000L
        /**
         * Lower bound used in several places: a cached update.apk shorter than this is not even
         * verified, a meta recording a smaller total is rejected, and a response length in 0..99
         * 999 bytes is refused.
         */
        private const val MIN_APK_SIZE = 100_000L

        // Запас свободного места сверх размера APK под запись в сессию установщика.
        private const val FREE_SPACE_RESERVE = 100L * 1024 * 1024

        // Частичную загрузку меньше этого размера не возобновляем — качаем заново.
        private const val RESUME_MIN_BYTES = 2L * 1024 * 1024

        // Общий потолок времени на загрузку одного APK вместе с повторами.
        private const val MAX_DOWNLOAD_MS = 45L * 60 * 1000

        /**
         * 64 KiB chunk shared by the download loop, sha256Of and the session copy; the cancelled
         * flag is polled once per chunk, so cancellation takes effect within one buffer.
         */
        private const val BUFFER_SIZE = 64 * 1024
        /**
         * Per-connection limits: up to 30 s to connect and up to 60 s for each blocking read. A
         * read timeout surfaces as SocketTimeoutException and becomes the retryable CODE_TIMEOUT,
         * while the overall MAX_DOWNLOAD_MS deadline is checked separately in the read loop.
         */
        private const val CONNECT_TIMEOUT_MS = 30_000
        private const val READ_TIMEOUT_MS = 60_000

        // Шаг прогресс-событий в JS, в процентах.
        private const val PROGRESS_STEP = 3

        // Троттлинг прогресса в уведомлении: не чаще раза в 2 с и шагом от 5 %.
        private const val NOTIF_MIN_INTERVAL_MS = 2_000L
        private const val NOTIF_MIN_STEP = 5

        // Префикс action статусного broadcast'а установщика.
        private const val INSTALL_STATUS_ACTION = "online.meldafen.call.INSTALL_STATUS"
        /**
         * Read by legacyStatusOf to get the numeric install result, which installErrorLabel
         * consults when the status message names no INSTALL_FAILED_ token.
         */
        private const val EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS"

        // Категории отказа загрузки — строковый контракт с JS (apkDownloadError.code).
        const val CODE_TIMEOUT = "timeout"
        const val CODE_ABORTED = "aborted"
        const val CODE_NETWORK = "network"
        const val CODE_SIZE = "size"
        const val CODE_SPACE = "space"
        const val CODE_VERIFY = "verify"
        /**
         * httpFailure uses this category for both HTTP 429 and 408, so both are retried and can
         * lengthen the pause through Retry-After.
         */
        const val CODE_HTTP_429 = "http-429"
        const val CODE_HTTP_5XX = "http-5xx"
        const val CODE_HTTP_4XX = "http-4xx"
        const val CODE_OTHER = "other"

        // Метки статуса PackageInstaller; неизвестный код — "other".
        fun installStatusLabel(status: Int): String = when (status) {
            // Any status not listed here maps to "other", including STATUS_SUCCESS,
            // STATUS_PENDING_USER_ACTION and the -999 placeholder that the status receiver uses
            // for a missing extra.
            PackageInstaller.STATUS_FAILURE -> "failure"
            PackageInstaller.STATUS_FAILURE_BLOCKED -> "blocked"
            PackageInstaller.STATUS_FAILURE_ABORTED -> "aborted"
            PackageInstaller.STATUS_FAILURE_INVALID -> "invalid"
            PackageInstaller.STATUS_FAILURE_CONFLICT -> "conflict"
            PackageInstaller.STATUS_FAILURE_STORAGE -> "storage"
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "incompatible"
            PackageInstaller.STATUS_FAILURE_TIMEOUT -> "timeout"
            else -> "other"
        }

        // Суффиксы INSTALL_FAILED_X из сообщения установщика → короткие метки.
        private val INSTALL_ERROR_TOKENS = mapOf(
            "INSUFFICIENT_STORAGE" to "insufficient-storage",
            "UPDATE_INCOMPATIBLE" to "update-incompatible",
            "VERSION_DOWNGRADE" to "version-downgrade",
            "NO_MATCHING_ABIS" to "no-matching-abis",
            "CPU_ABI_INCOMPATIBLE" to "cpu-abi-incompatible",
            "INVALID_APK" to "invalid-apk",
            "CONFLICTING_PROVIDER" to "conflicting-provider",
            "DUPLICATE_PERMISSION" to "duplicate-permission",
            "OLDER_SDK" to "older-sdk",
            "NEWER_SDK" to "newer-sdk",
            "DEPRECATED_SDK_VERSION" to "deprecated-sdk",
            "VERIFICATION_FAILURE" to "verification-failure",
            "VERIFICATION_TIMEOUT" to "verification-timeout",
            "USER_RESTRICTED" to "user-restricted",
            "INTERNAL_ERROR" to "internal-error",
            "ABORTED" to "aborted",
            "SHARED_USER_INCOMPATIBLE" to "shared-user-incompatible",
            "MISSING_SHARED_LIBRARY" to "missing-shared-library",
            "DEXOPT" to "dexopt",
            "MEDIA_UNAVAILABLE" to "media-unavailable",
            "SESSION_INVALID" to "session-invalid",
            "MISSING_SPLIT" to "missing-split",
            "TEST_ONLY" to "test-only",
        )

        // Категория отказа системной установки по её сообщению и legacy-коду.
        // PARSE-коды схлопываются в "parse", неизвестное — "other".
        fun installErrorLabel(message: String?, legacy: Int?): String {
            // These two legacy codes are tested before the message, so they win even when the
            // message names another INSTALL_FAILED_ token.
            if (legacy == -21) return "verification-timeout"
            if (legacy == -22) return "verification-failure"
            // uppercase() makes the matching case-insensitive; a null message becomes empty and
            // falls through to the legacy table.
            val upper = message?.uppercase().orEmpty()
            if (Regex("INSTALL_PARSE_FAILED_[A-Z_]+").containsMatchIn(upper)) return "parse"
            // The greedy capture takes the whole token after INSTALL_FAILED_. For
            // "INSTALL_FAILED_VERSION_DOWNGRADE: ..." it captures VERSION_DOWNGRADE and returns
            // "version-downgrade". A token missing from INSTALL_ERROR_TOKENS returns "other"
            // without consulting the legacy code.
            Regex("INSTALL_FAILED_([A-Z_]+)").find(upper)?.groupValues?.getOrNull(1)?.let {
                return INSTALL_ERROR_TOKENS[it] ?: "other"
            }
            // Legacy-коды PackageManager.INSTALL_FAILED_*.
            return when (legacy) {
                // No legacy extra, 0 or 1 leaves nothing to classify and is reported as "none";
                // the -109..-100 band is reported as "parse", matching the message branch above.
                null, 0, 1 -> "none"
                -4 -> "insufficient-storage"
                -7 -> "update-incompatible"
                -2 -> "invalid-apk"
                -16 -> "cpu-abi-incompatible"
                -25 -> "version-downgrade"
                -113 -> "no-matching-abis"
                -115 -> "aborted"
                -111 -> "user-restricted"
                -110 -> "internal-error"
                in -109..-100 -> "parse"
                else -> "other"
            }
        }

        // Паузы между повторами после обрыва.
        private val RETRY_DELAYS_MS = longArrayOf(3_000, 8_000, 20_000)

        // Повторять имеет смысл только отказы, которые могут пройти сами.
        private val RETRYABLE_CODES = setOf(
            CODE_TIMEOUT, CODE_NETWORK, CODE_HTTP_429, CODE_HTTP_5XX
        )
        /**
         * Upper bound for any single retry pause, whether it comes from the delay table or from
         * Retry-After. parseRetryAfterMs clamps to it, and runDownloadAndInstall caps the chosen
         * pause with it.
         */
        private const val RETRY_AFTER_MAX_MS = 60_000L

        // Частичная загрузка и её метка: строки validator / ключ URL / общий размер.
        private const val PART_NAME = "update.apk.part"
        private const val PART_META_NAME = "update.apk.part.meta"
        /**
         * Length limit for the ETag and the URL key stored in the meta file. A SHA-256 hex key is
         * 64 characters and always fits; longer ETags are rejected by isWellFormedValidator, which
         * makes those responses non-resumable.
         */
        private const val PART_META_MAX_LEN = 256

        // Сколько ждать, пока фоновый префетч отпустит загрузку.
        private const val PREFETCH_RELEASE_WAIT_MS = 8_000L

        /**
         * Thrown as IllegalStateException rather than DownloadFailure, so classifyFailure maps it
         * to CODE_OTHER with this message and the retry loop does not repeat the attempt.
         */
        private const val CLEANUP_FAILED =
            "Не удалось очистить кэш обновления — освободите место и повторите"
    }

    /**
     * Parsed form of the meta file: the strong ETag sent back as If-Range, the urlKeyOf hash of
     * the download URL, and the byte count the part file must reach to be complete.
     */
    private data class PartMeta(val validator: String, val urlKey: String, val total: Long)

    // Отказ загрузки APK. Категория — одна из CODE_*.
    private class DownloadFailure(
        val code: String,
        message: String,
        cause: Throwable? = null,
        /** Подсказка сервера «повторить не раньше чем через N мс» (Retry-After). */
        val retryAfterMs: Long = 0,
        /** Короткий код отказа верификации APK; null для прочих отказов. */
        val detail: String? = null,
    ) : RuntimeException(message, cause)

    /**
     * A single thread, so at most one downloadAndInstall body runs at a time. shutdownNow in
     * invalidate interrupts it, and the interruption surfaces as CODE_ABORTED through
     * classifyFailure or sleepOrAbort.
     */
    private val downloadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    // Защита от повторного запуска, пока загрузка уже идёт.
    private val downloading = AtomicBoolean(false)
    /**
     * Set only by invalidate, and polled between chunks and before commit. Once it is set, any
     * failure caught in downloadAndInstall or in the retry loop is reported as CODE_ABORTED,
     * whatever its real cause.
     */
    private val cancelled = AtomicBoolean(false)

    // Receiver статуса текущей закоммиченной сессии.
    @Volatile private var currentStatusReceiver: BroadcastReceiver? = null

    // Сессия, отправленная на коммит, чей результат ещё не пришел. -1 = нет такой.
    private val pendingSessionId = AtomicInteger(-1)

    // Троттлинг прогресса для уведомления: шаг 5 % и не чаще раза в 2 с.
    @Volatile private var lastNotifPercent = -1
    /**
     * Reset to 0 and -1 at the start of each run and each attempt, so the first qualifying
     * percentage of a new attempt is published at once.
     */
    @Volatile private var lastNotifAt = 0L

    /**
     * Подтверждение установки, отложенное до возврата приложения на передний
     * план; сессия на это время остаётся открытой.
     */
    private data class PendingConfirm(val intent: Intent, val sessionId: Int)

    /**
     * Written by showConfirmWhenPossible, consumed once by the onHostResume listener and cleared
     * by invalidate. It holds at most one confirmation, so a request from a newer session
     * displaces an older one.
     */
    @Volatile private var pendingConfirm: PendingConfirm? = null

    // Подписка на onHostResume, через которую показывается отложенное подтверждение.
    private var lifecycleListener: LifecycleEventListener? = null

    /**
     * JS looks the module up under this name, not under the class name.
     */
    override fun getName(): String = "ApkUpdaterNative"

    /**
     * The flag is set first so that loops still running see the cancellation before the executor
     * interrupts them. Each cleanup step has its own try, so a failure in one step does not skip
     * the service stop or super.invalidate().
     */
    override fun invalidate() {
        cancelled.set(true)
        try {
            lifecycleListener?.let { reactApplicationContext.removeLifecycleEventListener(it) }
            lifecycleListener = null
            pendingConfirm = null
        } catch (t: Throwable) {
            Log.w(TAG, "lifecycle listener cleanup skipped: ${t.message}")
        }
        try {
            downloadExecutor.shutdownNow()
        } catch (t: Throwable) {
            Log.w(TAG, "executor shutdown skipped: ${t.message}")
        }
        try {
            ApkDownloadService.stop(reactApplicationContext)
        } catch (t: Throwable) {
            Log.w(TAG, "download service stop skipped: ${t.message}")
        }
        super.invalidate()
    }

    @ReactMethod
    fun getVersionCode(promise: Promise) {
        try {
            val pm = reactApplicationContext.packageManager
            val pkg: PackageInfo = pm.getPackageInfo(reactApplicationContext.packageName, 0)
            // The bridge carries numbers as Double, so the long version code is converted here;
            // downloadAndInstall converts the JS number back with toLong().
            val code = PackageInfoCompat.getLongVersionCode(pkg).toDouble()
            promise.resolve(code)
        } catch (t: Throwable) {
            Log.w(TAG, "getVersionCode failed: ${t.message}")
            promise.reject("version_code_failed", t)
        }
    }

    /**
     * Разрешено ли приложению ставить APK. До Android 8 — общий тумблер
     * «Неизвестные источники», с 8.0 — право на пакет. При ошибке — false.
     */
    @ReactMethod
    fun canRequestInstall(promise: Promise) {
        try {
            val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactApplicationContext.packageManager.canRequestPackageInstalls()
            } else {
                Settings.Secure.getInt(
                    reactApplicationContext.contentResolver,
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0,
                ) == 1
            }
            promise.resolve(allowed)
        } catch (t: Throwable) {
            Log.w(TAG, "canRequestInstall failed: ${t.message}")
            promise.resolve(false)
        }
    }

    /**
     * Открывает системный экран разрешения установки для нашего пакета.
     * Resolve(false) — экран открыть не удалось.
     */
    @ReactMethod
    fun openInstallPermissionSettings(promise: Promise) {
        try {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${reactApplicationContext.packageName}"),
                )
            } else {
                Intent(Settings.ACTION_SECURITY_SETTINGS)
            }
            // NEW_TASK lets the same intent start from the application context when no activity is
            // attached.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val activity = currentActivity
            if (activity != null) activity.startActivity(intent)
            else reactApplicationContext.startActivity(intent)
            promise.resolve(true)
        } catch (t: Throwable) {
            Log.w(TAG, "openInstallPermissionSettings failed: ${t.message}")
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun downloadAndInstall(url: String, expectedVersionCode: Double, promise: Promise) {
        // compareAndSet makes a second call fail at once with already_downloading instead of
        // queueing behind the running job. The flag is cleared only in the finally block below.
        if (!downloading.compareAndSet(false, true)) {
            val msg = "Загрузка уже идёт"
            promise.reject("already_downloading", msg)
            return
        }
        downloadExecutor.execute {
            try {
                // Фоновый префетч должен отпустить загрузку; ждём недолго.
                if (!ApkPrefetch.beginUserDownload(PREFETCH_RELEASE_WAIT_MS)) {
                    throw DownloadFailure(
                        CODE_OTHER,
                        "Обновление догружается в фоне — нажмите «Установить» ещё раз через несколько секунд",
                    )
                }
                // toLong() truncates the JS number. A value of 0 or less disables the version
                // comparisons that runDownloadAndInstall makes on the cached and partial files.
                runDownloadAndInstall(url, expectedVersionCode.toLong())
                // Resolving true means the session was committed, not that the app is installed;
                // the final result comes later as an apkInstallResult event.
                promise.resolve(true)
            } catch (t: Throwable) {
                // Любой отказ сводится к DownloadFailure и уходит в JS событием и reject'ом.
                val failure = if (cancelled.get()) {
                    DownloadFailure(CODE_ABORTED, "Загрузка отменена", t)
                } else {
                    classifyFailure(t)
                }
                Log.w(TAG, "downloadAndInstall failed [${failure.code}]: ${t.message}")
                val msg = failure.message ?: "Не удалось скачать обновление"
                // The same failure is reported twice: as an apkDownloadError event carrying the
                // code (and, for CODE_VERIFY, the detail) and as the promise rejection.
                emitError(msg, failure.code, failure.detail)
                promise.reject("download_failed", failure)
            } finally {
                // Runs on every exit path. The downloading flag is cleared last, so a new call
                // cannot start before the prefetch hand-off is released.
                ApkPrefetch.endUserDownload()
                downloading.set(false)
            }
        }
    }

    /**
     * Планирует фоновую загрузку обновления; резолвит статус от [ApkPrefetch]
     * или "failed" при ошибке.
     */
    @ReactMethod
    fun schedulePrefetch(url: String, versionCode: Double, promise: Promise) {
        try {
            // The Double is truncated to Long, and the status returned by ApkPrefetch.schedule is
            // passed to JS unchanged.
            val status = ApkPrefetch.schedule(reactApplicationContext, url, versionCode.toLong())
            promise.resolve(status)
        } catch (t: Throwable) {
            Log.w(TAG, "schedulePrefetch failed: ${t.message}")
            promise.resolve("failed")
        }
    }

    @ReactMethod
    fun cancelPrefetch(promise: Promise) {
        try {
            // The promise resolves true even when cancellation throws; the failure is only logged.
            ApkPrefetch.cancel(reactApplicationContext)
        } catch (t: Throwable) {
            Log.w(TAG, "cancelPrefetch failed: ${t.message}")
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun takePrefetchOutcome(promise: Promise) {
        try {
            // Any exception resolves null instead of rejecting.
            promise.resolve(ApkPrefetch.takeOutcome(reactApplicationContext))
        } catch (_: Throwable) {
            promise.resolve(null)
        }
    }

    /**
     * React-обёртка для [ApkPrefetch.isReady]; при ошибке резолвит false.
     */
    @ReactMethod
    fun isUpdateDownloaded(versionCode: Double, promise: Promise) {
        try {
            // The promise is handed to ApkPrefetch wrapped in IsUpdateDownloadedCallback; only a
            // synchronous throw from isReady resolves false here.
            ApkPrefetch.isReady(reactApplicationContext, versionCode.toLong(), IsUpdateDownloadedCallback(promise))
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    /**
     * Same mapping as the catch in downloadAndInstall: once cancelled is set, whatever was thrown
     * is reported as CODE_ABORTED, with the original kept as the cause.
     */
    private fun asDownloadFailure(t: Throwable) = when {
        cancelled.get() -> DownloadFailure(CODE_ABORTED, "Загрузка отменена", t)
        else -> classifyFailure(t)
    }

    /**
     * Свести исключение загрузки к одной из категорий CODE_*.
     *
     * Порядок веток важен: SocketTimeoutException ⊂ InterruptedIOException ⊂
     * IOException — таймаут разбирается раньше общей сетевой категории.
     */
    private fun classifyFailure(t: Throwable): DownloadFailure = when (t) {
        is DownloadFailure -> t
        is SocketTimeoutException -> DownloadFailure(
            CODE_TIMEOUT, "Сервер не отвечает — соединение прервано по таймауту", t,
        )
        is InterruptedIOException,
        is ClosedByInterruptException,
        is InterruptedException -> DownloadFailure(CODE_ABORTED, "Загрузка отменена", t)
        is IOException -> DownloadFailure(
            CODE_NETWORK, "Сбой сети при загрузке — проверьте подключение", t,
        )
        is ApkVerifier.VerifyException -> DownloadFailure(
            CODE_VERIFY, t.message ?: "Проверка APK не пройдена", t,
            detail = t.reason,
        )
        is SecurityException -> DownloadFailure(
            CODE_VERIFY, t.message ?: "Проверка подписи APK не пройдена", t,
            detail = "other",
        )
        else -> DownloadFailure(CODE_OTHER, t.message ?: "Не удалось скачать обновление", t)
    }

    /**
     * Отказ HTTP-загрузки. 408 и 429 — в одну категорию с повтором; 5xx тоже
     * повторяются; прочие 4xx — окончательные.
     */
    private fun httpFailure(
        code: Int,
        message: String,
        retryAfterHeader: String? = null,
    ): DownloadFailure {
        // For example, 408 and 429 give http-429 and are retried, and 503 gives http-5xx and is
        // retried. 404 or 416 give http-4xx and fail at once. Any other code, such as a 3xx that
        // was not followed, becomes "other".
        val category = when {
            code == 429 || code == 408 -> CODE_HTTP_429
            code in 500..599 -> CODE_HTTP_5XX
            code in 400..499 -> CODE_HTTP_4XX
            else -> CODE_OTHER
        }
        // retryAfterMs is computed for every category, but runDownloadAndInstall only acts on it
        // when the code is retryable.
        return DownloadFailure(
            category, message,
            retryAfterMs = parseRetryAfterMs(retryAfterHeader),
        )
    }

    // Retry-After: целые секунды либо HTTP-дата, не больше 60 с. 0 — «не задано».
    private fun parseRetryAfterMs(header: String?): Long {
        val h = header?.trim()
        if (h.isNullOrEmpty()) return 0L
        // The numeric form is clamped in seconds before scaling: "5" gives 5 000 ms, "120" gives
        // 60 000 ms and "-3" gives 0.
        h.toLongOrNull()?.let {
            return it.coerceIn(0, RETRY_AFTER_MAX_MS / 1000) * 1000
        }
        return try {
            // Any other text goes to the java.util.Date string constructor. A date in the past
            // yields 0, a date more than 60 s ahead yields 60 000, and text that cannot be parsed
            // throws and yields 0.
            val date = Date(h)
            (date.time - System.currentTimeMillis())
                .coerceIn(0L, RETRY_AFTER_MAX_MS)
        } catch (_: Throwable) {
            0L
        }
    }

    /**
     * Write errors are classified by their message text: an IOException mentioning ENOSPC or "No
     * space" becomes CODE_SPACE and anything else becomes CODE_OTHER. Neither category is retried.
     */
    private fun fileFailure(e: IOException) = when {
        e.message?.contains("ENOSPC", ignoreCase = true) == true ||
            e.message?.contains("No space", ignoreCase = true) == true ->
            DownloadFailure(CODE_SPACE, "Не хватает места на телефоне — освободите место и повторите", e)
        else -> DownloadFailure(CODE_OTHER, "Не удалось записать файл обновления", e)
    }

    /**
     * Открыть частичную загрузку под запись, переведя ошибку открытия в
     * понятный отказ. Закрывает поток вызывающий.
     */
    private fun openPartOutput(partFile: File, resuming: Boolean): java.io.FileOutputStream =
        try {
            // With resuming true the file opens in append mode, so new bytes follow the existing
            // part; false truncates it, which is how a fresh 200 download overwrites stale bytes.
            java.io.FileOutputStream(partFile, resuming)
        } catch (e: IOException) {
            throw fileFailure(e)
        }

    /**
     * All four conditions must hold: a retryable code, fewer than three retries so far, no
     * cancellation, and enough time to finish the pause before the overall deadline. For example,
     * with 10 s left and a 20 s pause due, no retry happens and the last failure is thrown.
     */
    private fun shouldRetry(
        code: String,
        retriesDone: Int,
        deadline: Long,
        pauseMs: Long,
    ) = code in RETRYABLE_CODES &&
        retriesDone < RETRY_DELAYS_MS.size &&
        !cancelled.get() &&
        System.currentTimeMillis() + pauseMs < deadline

    /**
     * The cancelled flag is checked again after sleeping, so an invalidate during the pause stops
     * the run before the next attempt opens a connection. The interrupt status is restored before
     * throwing.
     */
    private fun sleepOrAbort(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (ie: InterruptedException) {
            Thread.currentThread().interrupt()
            throw DownloadFailure(CODE_ABORTED, "Загрузка отменена", ie)
        }
        if (cancelled.get()) throw DownloadFailure(CODE_ABORTED, "Загрузка отменена")
    }

    /**
     * Загрузка → проверка → PackageInstaller-сессия → коммит; статус установки
     * приходит в JS через statusReceiver.
     *
     *  - частичная загрузка хранится на диске (`update.apk.part`) и
     *    продолжается Range-запросом, если сервер отдал сильный ETag;
     *  - таймаут/сеть/5xx/429 повторяются с паузами 3/8/20 с;
     *  - остальные отказы уходят в JS одной ошибкой с категорией.
     */
    private fun runDownloadAndInstall(url: String, expectedVersionCode: Long) {
        // Runs first, so leftover sessions from earlier runs are dropped while a committed session
        // still waiting for its status is kept.
        abandonStaleSessions()

        val cacheDir = reactApplicationContext.cacheDir
        // A fixed name in the cache dir. A finished download is renamed from the part file to this
        // name, and the cache branch below reuses it on the next call.
        val apkFile = File(cacheDir, "update.apk")

        // Уже скачанный и проверенный APK ставим без повторной загрузки;
        // не прошёл проверку — качаем заново.
        if (apkFile.exists() && apkFile.length() >= MIN_APK_SIZE) {
            // Any problem with the cached copy, including a version that differs from a positive
            // expected code, becomes null and falls through to a fresh download instead of failing
            // the call.
            val cached = try {
                val code = verifyApk(apkFile, expectedVersionCode)
                if (expectedVersionCode > 0 && code != expectedVersionCode) {
                    throw IllegalStateException("в кэше версия $code, цель $expectedVersionCode")
                }
                code
            } catch (t: Throwable) {
                Log.i(TAG, "кэш не подошёл (${t.message}) — качаем заново")
                null
            }
            if (cached != null) {
                Log.i(TAG, "APK уже скачан и проверен — установка без повторной загрузки")
                emitProgress(100)
                // Only the session copy is still to be written, so the requirement is the file
                // length plus the 100 MiB reserve; for example, a 150 MB APK needs about 255 MB
                // free.
                ensureFreeSpace(cacheDir, apkFile.length() + FREE_SPACE_RESERVE)
                finalizeAndInstall(apkFile, expectedVersionCode, alreadyVerified = cached)
                return
            }
        }
        // Reached when the cached file is absent, too short or rejected. A failed delete is only
        // logged, and the download continues.
        if (apkFile.exists() && !apkFile.delete()) {
            Log.w(TAG, "не удалось удалить старый update.apk — перезапишем")
        }
        val partFile = File(cacheDir, PART_NAME)
        val metaFile = File(cacheDir, PART_META_NAME)
        // One deadline covers all attempts and pauses. It is passed to downloadOnce, whose read
        // loop checks it per chunk, and it is also checked by shouldRetry.
        val deadline = System.currentTimeMillis() + MAX_DOWNLOAD_MS
        lastNotifAt = 0L
        lastNotifPercent = -1

        // Foreground-сервис удерживает процесс на время загрузки.
        try {
            ApkDownloadService.start(reactApplicationContext)
        } catch (t: Throwable) {
            // Без сервиса загрузка всё равно идёт.
            Log.w(TAG, "foreground-сервис загрузки не стартовал (${t.message}) — качаю без него")
        }
        // attempt counts the retries already made and indexes RETRY_DELAYS_MS, so at most four
        // connections are made: the first one plus three retries after pauses of 3, 8 and 20 s.
        var attempt = 0
        try {
            while (true) {
                try {
                    downloadOnce(url, expectedVersionCode, cacheDir, apkFile, partFile, metaFile, deadline)
                    // Success returns from inside the loop; the finally below still stops the
                    // foreground service.
                    return
                } catch (t: Throwable) {
                    val failure = asDownloadFailure(t)
                    // Пауза по сетке задержек, но не меньше Retry-After и не больше 60 с.
                    val pauseMs = if (attempt < RETRY_DELAYS_MS.size) {
                        // For example, on the second failure (attempt 1) with Retry-After 30 s the
                        // pause is max(8 000, 30 000) = 30 000 ms, and a Retry-After of 90 s has
                        // already been clamped to 60 000 by parseRetryAfterMs.
                        maxOf(RETRY_DELAYS_MS[attempt], failure.retryAfterMs).coerceAtMost(RETRY_AFTER_MAX_MS)
                    } else 0L
                    if (!shouldRetry(failure.code, attempt, deadline, pauseMs)) {
                        throw failure
                    }
                    attempt++
                    Log.w(
                        TAG,
                        "загрузка прервана [${failure.code}] — повтор $attempt/${RETRY_DELAYS_MS.size} " +
                            "через ${pauseMs / 1000} с"
                    )
                    // JS receives the 1-based retry number and the failure code before the pause
                    // starts.
                    emitRetry(attempt, failure.code)
                    sleepOrAbort(pauseMs)
                }
            }
        } finally {
            // Stopped on success, final failure and abort alike, matching the start above even
            // when that start failed.
            ApkDownloadService.stop(reactApplicationContext)
        }
    }

    /**
     * Одна сетевая попытка: продолжение по Range (или старт с нуля), запись на
     * диск, проверки размера, затем проверка APK и установка.
     */
    private fun downloadOnce(
        url: String,
        expectedVersionCode: Long,
        cacheDir: File,
        apkFile: File,
        partFile: File,
        metaFile: File,
        deadline: Long,
    ) {
        // Троттлинг прогресса начинаем заново на каждую попытку.
        lastNotifAt = 0L
        lastNotifPercent = -1
        // Compared with the stored key below; a part from a different address is always discarded.
        val urlKey = urlKeyOf(url)

        // Выбор состояния частичной загрузки.
        var resumeFrom = 0L
        var knownValidator: String? = null
        // The meta is read before the part file's existence is checked. The branches are then
        // tried in order: missing part, missing or malformed meta, another URL, part too long,
        // part exactly complete, part long enough to resume, and otherwise too short to be worth
        // resuming.
        val meta = readPartMeta(metaFile)
        when {
            // A meta without its part is deleted, and a failure to delete it aborts the attempt,
            // so a stale meta cannot pair with a future part.
            !partFile.exists() -> dropMetaOrThrow(metaFile)
            meta == null -> {
                Log.i(TAG, "частичная загрузка без пригодной метки — начинаем заново")
                dropPartial(partFile, metaFile)
            }
            meta.urlKey != urlKey -> {
                Log.i(TAG, "частичная загрузка от другого адреса — начинаем заново")
                dropPartial(partFile, metaFile)
            }
            partFile.length() > meta.total -> {
                Log.w(TAG, "частичная загрузка длиннее ожидаемого — начинаем заново")
                dropPartial(partFile, metaFile)
            }
            partFile.length() == meta.total -> {
                // Файл докачан до конца, но не переименован: проверяем без сети.
                Log.i(TAG, "частичная загрузка уже полная — проверяю без сети")
                val restored = try {
                    val code = verifyApk(partFile, expectedVersionCode)
                    if (expectedVersionCode > 0 && code != expectedVersionCode) {
                        throw IllegalStateException("целая часть версии $code, цель $expectedVersionCode")
                    }
                    code
                } catch (t: Throwable) {
                    Log.i(TAG, "целая часть не подошла (${t.message}) — качаю заново")
                    null
                }
                // The part is installed without the network only if it verifies and can be
                // renamed. After the rename the meta describes nothing and is removed.
                if (restored != null && partFile.renameTo(apkFile)) {
                    metaFile.delete()
                    emitProgress(100)
                    ensureFreeSpace(cacheDir, meta.total + FREE_SPACE_RESERVE)
                    finalizeAndInstall(apkFile, expectedVersionCode, alreadyVerified = restored)
                    return
                }
                if (restored != null) {
                    Log.w(TAG, "переименование не удалось — качаю заново")
                }
                dropPartial(partFile, metaFile)
            }
            // For example, a 5 MB part with a valid meta for the same URL and a 120 MB total
            // resumes from its current length, while a 1 MB part is discarded because it is under
            // RESUME_MIN_BYTES.
            partFile.length() >= RESUME_MIN_BYTES -> {
                resumeFrom = partFile.length()
                knownValidator = meta.validator
                Log.i(TAG, "есть частичная загрузка ${resumeFrom / 1_000_000} МБ — попробую докачать")
            }
            else -> dropPartial(partFile, metaFile)
        }
        // Copied to a val so that it can be read inside the apply block and compared with the
        // response ETag later; it is non-null only when resuming.
        val ifRangeValidator = knownValidator

        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = true
            requestMethod = "GET"
            // The two headers are sent together or not at all. A server that ignores If-Range, or
            // sees a changed ETag, returns 200 with the whole file, and that case is handled
            // below.
            if (resumeFrom > 0 && ifRangeValidator != null) {
                setRequestProperty("Range", "bytes=$resumeFrom-")
                // If-Range: при сменившемся файле сервер отдаст его целиком (200).
                setRequestProperty("If-Range", ifRangeValidator)
            }
        }

        try {
            conn.connect()
            val code = conn.responseCode

            if (code == 416) {
                // 416: сервер отверг диапазон — частичная загрузка бесполезна.
                Log.w(TAG, "сервер отверг диапазон (416) — частичная загрузка стёрта")
                dropPartial(partFile, metaFile)
                // Categorised as http-4xx, so it is not retried within this run; because the part
                // has been erased, the next call starts from zero.
                throw httpFailure(
                    code, "Загрузка начнётся заново — нажмите «Установить» ещё раз",
                    retryAfterHeader = conn.getHeaderField("Retry-After"),
                )
            }
            // Only 200 and 206 continue. Every other status passes its Retry-After header into the
            // failure, where it can lengthen the retry pause.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw httpFailure(
                    code, "Сервер вернул HTTP $code",
                    retryAfterHeader = conn.getHeaderField("Retry-After"),
                )
            }
            val resuming = code == HttpURLConnection.HTTP_PARTIAL
            if (resuming && resumeFrom == 0L) {
                // Запрос без диапазона не должен получать 206.
                dropPartial(partFile, metaFile)
                throw DownloadFailure(CODE_OTHER, "Сервер ответил частичным содержимым на полный запрос")
            }
            // A resumed transfer reports its progress starting from the resumed percentage, which
            // the first chunk of the read loop emits.
            if (!resuming) emitProgress(0) // загрузка с нуля

            // A missing or weak ETag is tolerated on a full 200 response and only means that a
            // later resume is impossible. On a 206 response it ends the attempt and the part is
            // erased.
            val validator = strongValidatorOf(conn)
                ?: if (resuming) {
                    // Без сильного валидатора в ответе продолжать нельзя.
                    dropPartial(partFile, metaFile)
                    throw DownloadFailure(CODE_OTHER, "Не удалось продолжить загрузку — нажмите «Установить» ещё раз")
                } else null
            // ETag ответа обязан совпасть с сохранённым, иначе хвост от другого файла.
            if (resuming && validator != ifRangeValidator) {
                dropPartial(partFile, metaFile)
                throw DownloadFailure(CODE_OTHER, "На сервере вышла новая версия — нажмите «Установить» ещё раз")
            }

            // Общий размер: при 206 из Content-Range, при 200 из Content-Length.
            val total = if (resuming) {
                try {
                    // The meta total is passed as expectedTotal. Any parse, range or size error
                    // erases the part and meta before rethrowing, so the next attempt starts from
                    // zero.
                    parseTotalFromContentRange(
                        conn.getHeaderField("Content-Range"), resumeFrom,
                        expectedTotal = meta?.total ?: 0L,
                    ).also { sz ->
                        if (sz !in MIN_APK_SIZE..MAX_APK_SIZE) {
                            throw DownloadFailure(CODE_SIZE, "Некорректный размер файла ($sz байт)")
                        }
                    }
                } catch (t: Throwable) {
                    dropPartial(partFile, metaFile)
                    throw t
                }
            } else {
                // Сервер отдал файл целиком — старая часть больше не нужна.
                if (resumeFrom > 0) {
                    Log.i(TAG, "сервер отдал файл целиком (HTTP $code) — старая часть стёрта")
                    dropPartial(partFile, metaFile)
                    resumeFrom = 0
                }
                // -1 when the server sends no Content-Length; the checks below treat that as
                // unknown size rather than as too small.
                conn.contentLengthLong
            }
            // The range 0..99 999 excludes -1, so an unknown length passes here and is checked
            // against the minimum only after the body has been read.
            if (total in 0..(MIN_APK_SIZE - 1)) {
                // Слишком маленький ответ — скорее страница ошибки, чем APK.
                throw DownloadFailure(CODE_SIZE, "Некорректный размер файла ($total байт)")
            }

            // Rejected before any byte is written, and the part is erased.
            if (total > MAX_APK_SIZE) {
                dropPartial(partFile, metaFile)
                throw DownloadFailure(CODE_SIZE, "Файл обновления неправдоподобно велик — обратитесь в поддержку")
            }

            // Место проверяем до записи: под остаток загрузки и под копию в сессию установщика.
            val sizeKnown = total >= MIN_APK_SIZE
            // For example, a total of 100 MB with resumeFrom at 40 MB requires 60 MB for the rest
            // of the download, 100 MB for the installer copy and the 100 MiB reserve, about 265 MB
            // in all.
            if (sizeKnown) {
                val remaining = total - resumeFrom
                ensureFreeSpace(cacheDir, remaining + total + FREE_SPACE_RESERVE)
            } else {
                Log.i(TAG, "размер неизвестен — проверку места пропускаю (честнее, чем гадать)")
            }

            // Метку пишем только при сильном валидаторе и известном размере.
            if (validator != null && sizeKnown) {
                // Written before the body, so an interrupted transfer leaves a resumable
                // part-and-meta pair on disk for the next attempt.
                writePartMeta(metaFile, PartMeta(validator, urlKey, total))
            } else {
                dropMetaOrThrow(metaFile)
            }

            // Both streams are closed by use blocks even on failure; the connection itself is
            // closed by the disconnect calls below.
            conn.inputStream.use { input ->
                BufferedInputStream(input).use { bin ->
                    try {
                        openPartOutput(partFile, resuming).use { fos ->
                            val buffer = ByteArray(BUFFER_SIZE)
                            // Counts from resumeFrom, so the percentages and the size cap cover
                            // the whole file and not only this response.
                            var downloaded = resumeFrom
                            var lastEmittedProgress = -1
                            while (true) {
                                if (cancelled.get()) {
                                    throw DownloadFailure(CODE_ABORTED, "Загрузка отменена")
                                }
                                val read = try {
                                    bin.read(buffer)
                                } catch (e: IOException) {
                                    // Ошибка чтения — сетевая: разводим на таймаут/отмену/сбой сети.
                                    throw classifyFailure(e)
                                }
                                if (read == -1) break
                                try {
                                    fos.write(buffer, 0, read)
                                } catch (e: IOException) {
                                    throw fileFailure(e)
                                }
                                downloaded += read.toLong()

                                // The cap is also applied to the bytes actually received, because
                                // a response of unknown length had no upfront size limit.
                                if (downloaded > MAX_APK_SIZE) {
                                    dropPartial(partFile, metaFile)
                                    throw DownloadFailure(CODE_SIZE, "APK превышает лимит 700 МБ")
                                }

                                // The overall deadline is enforced here as CODE_TIMEOUT. The part
                                // and meta are kept, but once the deadline has passed shouldRetry
                                // refuses any further attempt.
                                if (System.currentTimeMillis() > deadline) {
                                    throw DownloadFailure(CODE_TIMEOUT, "Таймаут загрузки обновления")
                                }

                                // No percentages are emitted for an unknown length. For example,
                                // with total 200 000 000 and lastEmittedProgress 3 the next event
                                // is sent at 6 %; 100 % is always sent.
                                if (total > 0) {
                                    val percent = ((downloaded * 100) / total).toInt()
                                    if (percent - lastEmittedProgress >= PROGRESS_STEP || percent >= 100) {
                                        lastEmittedProgress = percent
                                        emitProgress(percent)
                                    }
                                }
                            }
                            fos.flush()
                        }
                    } catch (e: IOException) {
                        // Ошибки записи и закрытия файла — это отказ диска, а не сети.
                        throw fileFailure(e)
                    }
                }
            }

            // Measured on disk after the streams have closed, so it includes the bytes kept from
            // earlier attempts.
            val size = partFile.length()

            // При известном размере требуем точного совпадения; при неизвестном —
            // только нижнюю границу.
            if (sizeKnown) {
                // Недокачка — обрыв: следующая попытка продолжит с этого места.
                if (size < total) {
                    // CODE_NETWORK is retryable, and the part and meta are kept, so the next loop
                    // iteration resumes from this size if it is at least 2 MiB; for example, 60 MB
                    // of 100 MB reports 60 %.
                    throw DownloadFailure(CODE_NETWORK, "Соединение оборвалось на ${size * 100 / total}% — продолжим со следующей попытки")
                }
                // After the check above, size can only be larger than total here, and that case
                // erases the part.
                if (size != total) {
                    dropPartial(partFile, metaFile)
                    throw DownloadFailure(CODE_SIZE, "Файл скачался неполностью — нажмите «Установить» ещё раз")
                }
            } else {
                // Without a known length there is no completeness check; only the minimum size is
                // enforced before verification in finalizeAndInstall.
                if (size < MIN_APK_SIZE) {
                    throw DownloadFailure(CODE_SIZE, "Файл скачан не полностью ($size байт)")
                }
            }
            if (cancelled.get()) {
                throw DownloadFailure(CODE_ABORTED, "Загрузка отменена")
            }

            // The rename publishes the finished file as update.apk, the name that the cache branch
            // in runDownloadAndInstall looks for.
            if (!partFile.renameTo(apkFile)) {
                throw DownloadFailure(CODE_OTHER, "Не удалось подготовить файл обновления")
            }
            metaFile.delete()
        } catch (t: Throwable) {
            // Любой сбойный путь закрывает соединение.
            try {
                conn.disconnect()
            } catch (e: Throwable) {
                Log.w(TAG, "conn.disconnect skipped: ${e.message}")
            }
            // The original throwable is rethrown unchanged, and the retry loop classifies it.
            throw t
        }
        try {
            conn.disconnect()
        } catch (e: Throwable) {
            Log.w(TAG, "conn.disconnect skipped: ${e.message}")
        }

        // Checked once more after the network work, so an invalidate during disconnect does not
        // lead into verification.
        if (cancelled.get()) {
            throw DownloadFailure(CODE_ABORTED, "Загрузка отменена")
        }
        // alreadyVerified is null here, so finalizeAndInstall runs ApkVerifier before
        // launchInstaller runs it a second time.
        finalizeAndInstall(apkFile, expectedVersionCode)
    }

    /**
     * Returns the version code that ApkVerifier reports for the file; callers compare it with a
     * positive expected code themselves.
     */
    private fun verifyApk(apkFile: File, expectedVersionCode: Long): Long =
        ApkVerifier.verify(reactApplicationContext, apkFile, expectedVersionCode)

    // Проверка политики версий перед коммитом. При target-mismatch APK, не
    // изменившийся с момента проверки, удаляется вместе с частичной загрузкой.
    private fun policyGateBeforeCommit(
        apkFile: File,
        versionCode: Long,
        checkedLen: Long,
        checkedMtime: Long,
    ) {
        val ctx = reactApplicationContext
        try {
            // Called from launchInstaller after the session write and before commit, so a refusal
            // here leaves the session uncommitted and the finally there abandons it.
            ApkVerifier.requirePolicyAllows(ctx, versionCode)
        } catch (t: ApkVerifier.VerifyException) {
            // Only a target mismatch removes files, and only while the length and mtime still
            // equal the snapshot taken in launchInstaller, so a file replaced in the meantime is
            // left alone. Any other VerifyException keeps the file for a later attempt.
            if (t.reason == ApkVerifier.REASON_TARGET_MISMATCH) {
                if (apkFile.length() == checkedLen && apkFile.lastModified() == checkedMtime) {
                    Log.w(TAG, "версия $versionCode новее цели политики — файл удалён")
                    apkFile.delete()
                    val cacheDir = ctx.cacheDir
                    try {
                        dropPartial(File(cacheDir, PART_NAME), File(cacheDir, PART_META_NAME))
                    } catch (e: Throwable) {
                        Log.w(TAG, "часть не убрана: ${e.message}")
                    }
                    ApkPrefetch.forgetReady(ctx)
                }
            } else {
                Log.w(TAG, "политика не прочитана — установка отложена, файл сохранён")
            }
            // Every refusal is rethrown as CODE_VERIFY with the verifier's reason as detail, which
            // emitError passes on to JS.
            throw DownloadFailure(CODE_VERIFY, t.message ?: "Проверка APK не пройдена", t, detail = t.reason)
        }
    }

    // SHA-256 файла; прерывается при отмене.
    private fun sha256Of(f: File): ByteArray {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { fis ->
            val buf = ByteArray(BUFFER_SIZE)
            while (true) {
                if (cancelled.get()) {
                    throw DownloadFailure(CODE_ABORTED, "Загрузка отменена")
                }
                val read = fis.read(buf)
                if (read == -1) break
                md.update(buf, 0, read)
            }
        }
        return md.digest()
    }

    /**
     * Verifies the file unless an already verified version is passed, then launches the installer
     * and emits apkDownloadDone. Any verification failure deletes update.apk, so the next call
     * downloads again.
     */
    private fun finalizeAndInstall(
        apkFile: File,
        expectedVersionCode: Long,
        alreadyVerified: Long? = null,
    ) {
        // [alreadyVerified] — версия APK, уже прошедшего проверку; тогда повторно не проверяем.
        val code = alreadyVerified ?: try {
            verifyApk(apkFile, expectedVersionCode)
        } catch (t: Throwable) {
            apkFile.delete()
            throw when {
                // A DownloadFailure raised during verification, such as an abort, keeps its own
                // code. Other non-verifier errors still count as CODE_VERIFY, with detail "other".
                t is DownloadFailure -> t
                t is ApkVerifier.VerifyException -> DownloadFailure(
                    CODE_VERIFY, t.message ?: "Проверка APK не пройдена", t,
                    detail = t.reason,
                )
                else -> DownloadFailure(
                    CODE_VERIFY, t.message ?: "Проверка APK не пройдена", t,
                    detail = "other",
                )
            }
        }
        try {
            // code is the verified version, passed on as the version the file must still have when
            // launchInstaller verifies it again.
            launchInstaller(apkFile, code)
        } catch (t: Throwable) {
            throw when (t) {
                is DownloadFailure -> t
                else -> DownloadFailure(
                    CODE_OTHER, t.message ?: "Не удалось запустить установку", t
                )
            }
        }
        // Sent only after a successful commit; the install outcome follows separately as
        // apkInstallResult.
        emitDone()
    }

    /**
     * Snapshots the file, verifies it again, copies it into a new session while hashing the copy,
     * checks the copy against the snapshot, passes the policy gate and commits with a per-session
     * status sender.
     */
    private fun launchInstaller(apkFile: File, expectedFileVersion: Long) {
        val packageInstaller = reactApplicationContext.packageManager.packageInstaller

        // The session is tied to this app's own package name.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(reactApplicationContext.packageName)
        }

        // Снимок файла: размер, время изменения и хеш — чтобы заметить подмену
        // между проверкой и записью в сессию.
        val length = apkFile.length()
        val expectedModifiedAt = apkFile.lastModified()
        val verifiedDigest = try {
            sha256Of(apkFile)
        } catch (t: DownloadFailure) {
            throw t
        } catch (t: Throwable) {
            throw DownloadFailure(CODE_VERIFY, "Не удалось прочитать файл обновления", t, detail = "other")
        }
        val verifiedVersion = try {
            // Verified with 0 instead of the expected code; the returned version is then compared
            // with expectedFileVersion directly, so a file swapped after the first verification is
            // caught even if it verifies on its own.
            ApkVerifier.verify(reactApplicationContext, apkFile, 0L)
        } catch (t: ApkVerifier.VerifyException) {
            throw DownloadFailure(CODE_VERIFY, t.message ?: "Проверка APK не пройдена", t, detail = t.reason)
        }
        if (verifiedVersion != expectedFileVersion) {
            throw DownloadFailure(CODE_VERIFY, "Файл обновления сменился во время установки", detail = "other")
        }
        // From here on a session exists, and the committed flag decides in finally whether it is
        // abandoned.
        val sessionId = packageInstaller.createSession(params)
        var committed = false
        try {
            val session = packageInstaller.openSession(sessionId)
            session.use {
                // The declared length is the snapshot length; after the loop, copied is compared
                // with it.
                session.openWrite(WRITE_NAME, 0, length).use { out ->
                    val copyDigest = java.security.MessageDigest.getInstance("SHA-256")
                    // The copy hashes the same bytes it writes (copyDigest), so what lands in the
                    // session is checked against verifiedDigest.
                    var copied = 0L
                    FileInputStream(apkFile).use { input ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            if (cancelled.get()) {
                                throw DownloadFailure(CODE_ABORTED, "Загрузка отменена")
                            }
                            val read = input.read(buffer)
                            if (read == -1) break
                            copyDigest.update(buffer, 0, read)
                            out.write(buffer, 0, read)
                            copied += read
                        }
                    }
                    // Записанные байты должны совпасть со снимком.
                    if (copied != length || !MessageDigest.isEqual(copyDigest.digest(), verifiedDigest)) {
                        throw DownloadFailure(CODE_VERIFY, "Файл обновления сменился во время установки", detail = "other")
                    }
                    // fsync runs before the stream closes, so the session's copy is on disk before
                    // commit.
                    session.fsync(out)
                }
                if (cancelled.get()) {
                    throw DownloadFailure(CODE_ABORTED, "Загрузка отменена")
                }
                // Receives the snapshot length and mtime so that it deletes the APK only while it
                // is still the verified file.
                policyGateBeforeCommit(apkFile, expectedFileVersion, length, expectedModifiedAt)
                // Отмена перед коммитом — не коммитим и не показываем системный диалог.
                if (cancelled.get()) {
                    throw DownloadFailure(CODE_ABORTED, "Загрузка отменена")
                }

                // buildStatusSender registers the receiver before commit is called, so the status
                // broadcast has a listener from the start.
                val intentSender = buildStatusSender(sessionId)
                try {
                    session.commit(intentSender)
                    committed = true
                    // Recorded after commit, so abandonStaleSessions spares this session until the
                    // receiver releases it.
                    pendingSessionId.set(sessionId)
                } catch (t: Throwable) {
                    // Коммит не прошёл — статус не придёт, receiver снимаем сразу.
                    currentStatusReceiver?.let { unregister(reactApplicationContext, it) }
                    currentStatusReceiver = null
                    throw t
                }
            }
            // APK удаляется после успешной установки (см. dropPendingApk).
            pendingApkFile = apkFile
        } finally {
            // Незакоммиченную сессию бросаем; закоммиченная живёт до статуса.
            if (!committed) {
                try {
                    // Covers every failure between createSession and commit, including
                    // cancellation, a digest mismatch and a policy refusal.
                    packageInstaller.abandonSession(sessionId)
                } catch (t: Throwable) {
                    Log.w(TAG, "abandonSession skipped: ${t.message}")
                }
            }
        }
    }

    // APK, переданный установщику; удаляется после успешной установки.
    @Volatile private var pendingApkFile: File? = null

    /**
     * The field is cleared before the delete, so a repeated success broadcast finds nothing left
     * to delete.
     */
    private fun dropPendingApk() {
        val pending = pendingApkFile ?: return
        pendingApkFile = null
        try {
            pending.delete()
        } catch (t: Throwable) {
            Log.w(TAG, "не удалось удалить кэш APK: ${t.message}")
        }
    }

    /**
     * currentStatusReceiver is cleared only while it still points to this receiver, so
     * unregistering an older receiver does not drop the reference to a newer one.
     */
    private fun unregister(ctx: ReactApplicationContext, r: BroadcastReceiver) {
        if (currentStatusReceiver === r) currentStatusReceiver = null
        try {
            ctx.unregisterReceiver(r)
        } catch (t: Throwable) {
            // Receiver мог быть уже снят другим путём.
            Log.w(TAG, "unregisterReceiver skipped: ${t.message}")
        }
    }

    private fun buildStatusSender(sessionId: Int): IntentSender {
        // Уникальный action на каждую сессию: статус чужой сессии сюда не попадёт.
        val nonce = UUID.randomUUID().toString()
        // The request code is the session id and the action contains a random UUID, so
        // FLAG_UPDATE_CURRENT never merges this PendingIntent with one from another session.
        val action = "${INSTALL_STATUS_ACTION}.$sessionId.$nonce"
        val ctx = reactApplicationContext
        val statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // -999 stands for a missing intent or status extra, and it falls into the generic
                // failure branch.
                val status = intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
                    ?: -999
                val statusMessage = intent?.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                when (status) {
                    // When a confirm intent is present, the receiver stays registered after this
                    // branch, because the final success or failure broadcast for the same session
                    // is still to come.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        // Системе нужно подтверждение пользователя — показываем её интент.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        }?.let { confirm ->
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            showConfirmWhenPossible(confirm, sessionId)
                        } ?: run {
                            // Без интента подтверждения установку не продолжить.
                            Log.w(TAG, "STATUS_PENDING_USER_ACTION без EXTRA_INTENT")
                            abandonSession(sessionId)
                            emitInstallResult("failed", "Система не показала экран подтверждения",
                                statusLabel = "local", errorLabel = "none")
                            unregister(ctx, this)
                        }
                    }
                    PackageInstaller.STATUS_SUCCESS -> {
                        // Terminal branches release pendingSessionId first, so the next run's
                        // abandonStaleSessions may clean up this session.
                        releaseSession(sessionId)
                        emitInstallResult("success", null)
                        // Кэш APK больше не нужен.
                        dropPendingApk()
                        unregister(ctx, this)
                    }
                    PackageInstaller.STATUS_FAILURE_ABORTED -> {
                        releaseSession(sessionId)
                        // For example, a message containing INSTALL_FAILED_VERIFICATION_FAILURE,
                        // or legacy code -22, reports "failed", while a plain ABORTED reports
                        // "cancelled".
                        val label = installErrorLabel(statusMessage, legacyStatusOf(intent))
                        // Отказ верификации приходит как ABORTED, но это ошибка, а не отмена.
                        if (label == "verification-failure" || label == "verification-timeout") {
                            emitInstallResult("failed", statusMessage
                                ?: "Установка не завершена (код $status)",
                                statusCode = status, statusLabel = installStatusLabel(status),
                                errorLabel = label)
                        } else {
                            emitInstallResult("cancelled", statusMessage ?: "Установка отменена",
                                status, installStatusLabel(status), label)
                        }
                        unregister(ctx, this)
                    }
                    else -> {
                        // Any other status, including the other STATUS_FAILURE_* codes and unknown
                        // values, reports "failed" with the numeric code and both labels.
                        releaseSession(sessionId)
                        emitInstallResult("failed", statusMessage
                            ?: "Установка не завершена (код $status)",
                            statusCode = status, statusLabel = installStatusLabel(status),
                            errorLabel = installErrorLabel(statusMessage, legacyStatusOf(intent)))
                        unregister(ctx, this)
                    }
                }
            }
        }
        // Registered as not exported; the PendingIntent targets this package explicitly, so the
        // installer's status broadcast still reaches the receiver.
        ContextCompat.registerReceiver(ctx, statusReceiver, IntentFilter(action),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // Only the latest receiver is tracked; the commit-failure path uses this field to
        // unregister it.
        currentStatusReceiver = statusReceiver
        // FLAG_MUTABLE: установщик дописывает статус в extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        return PendingIntent.getBroadcast(
            ctx, sessionId, Intent(action).setPackage(ctx.packageName), flags,
        ).intentSender
    }

    /**
     * Показать подтверждение установки сразу, если приложение на переднем
     * плане, иначе отложить до onHostResume.
     */
    private fun showConfirmWhenPossible(confirm: Intent, sessionId: Int) {
        val ctx = reactApplicationContext
        // RESUMED means the host is in the foreground, so the system screen can be started now;
        // "pending-user" is reported once it has started.
        if (ctx.lifecycleState == LifecycleState.RESUMED) {
            try {
                val activity = currentActivity
                if (activity != null) activity.startActivity(confirm)
                else ctx.startActivity(confirm)
                emitInstallResult("pending-user", null)
            } catch (t: Throwable) {
                Log.w(TAG, "не удалось показать подтверждение: ${t.message}")
                abandonSession(sessionId)
                emitInstallResult("failed", "Не удалось открыть экран установки",
                    statusLabel = "local", errorLabel = "none")
            }
            return
        }
        // Отложенное подтверждение другой сессии вытесняется, её сессию бросаем.
        val previous = pendingConfirm
        // A repeat request for the same session only replaces the stored intent. A deferred
        // confirmation for a different session is dropped and that session is abandoned.
        if (previous != null && previous.sessionId != sessionId) {
            Log.w(TAG, "отложенное подтверждение заменяется — убираю сессию ${previous.sessionId}")
            abandonSession(previous.sessionId)
        }
        pendingConfirm = PendingConfirm(confirm, sessionId)
        emitInstallResult("await-foreground", null)
        // Only one listener is registered; later deferrals reuse it, because it reads
        // pendingConfirm when the host resumes.
        if (lifecycleListener != null) return
        val listener = object : LifecycleEventListener {
            override fun onHostResume() {
                // The field is cleared before the activity starts, so a second resume does not
                // show the screen twice.
                val pending = pendingConfirm ?: return
                pendingConfirm = null
                val intent = pending.intent
                try {
                    val activity = currentActivity
                    if (activity != null) activity.startActivity(intent)
                    else ctx.startActivity(intent)
                    emitInstallResult("pending-user", null)
                } catch (t: Throwable) {
                    Log.w(TAG, "отложенное подтверждение не открылось: ${t.message}")
                    abandonSession(pending.sessionId)
                    emitInstallResult("failed", "Не удалось открыть экран установки",
                        statusLabel = "local", errorLabel = "none")
                }
                try {
                    // The listener removes itself after one use, and the next deferral registers a
                    // fresh one.
                    ctx.removeLifecycleEventListener(this)
                } catch (t: Throwable) {
                    Log.w(TAG, "removeLifecycleEventListener skipped: ${t.message}")
                }
                lifecycleListener = null
            }

            override fun onHostPause() {}

            override fun onHostDestroy() {}
        }
        lifecycleListener = listener
        ctx.addLifecycleEventListener(listener)
    }

    /**
     * Бросить все свои сессии установщика, кроме той, чей статус ещё ожидается:
     * остальные — остатки прошлых попыток.
     */
    private fun abandonStaleSessions() {
        try {
            val installer = reactApplicationContext.packageManager.packageInstaller
            val current = pendingSessionId.get()
            // mySessions lists only sessions created by this app. Each one except the pending
            // session is abandoned, and a failure on one session is logged and skipped.
            for (info in installer.mySessions) {
                if (info.sessionId == current) {
                    Log.i(TAG, "сессия ${info.sessionId} ждёт подтверждения — не трогаю")
                    continue
                }
                try {
                    installer.abandonSession(info.sessionId)
                } catch (t: Throwable) {
                    Log.w(TAG, "не удалось убрать старую сессию ${info.sessionId}: ${t.message}")
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "перечисление сессий недоступно: ${t.message}")
        }
    }

    // Снять ожидание статуса, только если оно всё ещё относится к этой сессии.
    private fun releaseSession(sessionId: Int) {
        // compareAndSet leaves the field untouched if another session has been committed since;
        // for example, with 12 pending, releasing 11 keeps 12.
        pendingSessionId.compareAndSet(sessionId, -1)
    }

    /** Удалить метку частичной загрузки; не вышло — отказ. */
    private fun dropMetaOrThrow(metaFile: File) {
        // The check passes if the file is gone afterwards by any means; only a meta that still
        // exists after delete() throws.
        if (!metaFile.exists()) return
        if (!metaFile.delete() && metaFile.exists()) {
            throw IllegalStateException(CLEANUP_FAILED)
        }
    }

    // Бросить известную сессию и снять ожидание её статуса.
    private fun abandonSession(sessionId: Int) {
        // Negative ids are ignored, matching the -1 sentinel used by pendingSessionId.
        if (sessionId < 0) return
        releaseSession(sessionId)
        try {
            reactApplicationContext.packageManager.packageInstaller.abandonSession(sessionId)
        } catch (t: Throwable) {
            Log.w(TAG, "не удалось убрать сессию $sessionId: ${t.message}")
        }
    }

    /**
     * Убрать частичную загрузку вместе с меткой. Если файл не удаляется, он
     * обнуляется; не вышло и это — отказ.
     */
    private fun dropPartial(partFile: File, metaFile: File) {
        // The meta is removed first, so a part that cannot be removed is never left with a meta
        // pointing at it.
        if (metaFile.exists() && !metaFile.delete() && metaFile.exists()) {
            throw IllegalStateException(CLEANUP_FAILED)
        }
        if (!partFile.exists()) return
        if (partFile.delete()) return
        Log.w(TAG, "не удалить частичную загрузку — обнуляю длину")
        try {
            // Opening without append truncates the file to zero length. A zero-length part without
            // a meta is discarded again on the next attempt.
            java.io.FileOutputStream(partFile).close()
        } catch (e: Throwable) {
            throw IllegalStateException(CLEANUP_FAILED)
        }
        if (partFile.length() > 0) {
            throw IllegalStateException(CLEANUP_FAILED)
        }
    }

    // Метка частичной загрузки — три строки; некорректная метка даёт null.
    private fun readPartMeta(metaFile: File): PartMeta? = try {
        if (!metaFile.exists()) null
        else {
            // A valid file holds a quoted ETag line, a 64-character hex line and a total such as
            // 123456789. A total outside 100 000..700 000 000, an unquoted or weak ETag, or a
            // missing line yields null.
            val lines = metaFile.readText(Charsets.UTF_8).split('\n')
            val v = lines.getOrNull(0)?.trim().orEmpty()
            val k = lines.getOrNull(1)?.trim().orEmpty()
            val t = lines.getOrNull(2)?.trim()?.toLongOrNull() ?: -1L
            if (isWellFormedValidator(v) && k.isNotEmpty() &&
                k.length <= PART_META_MAX_LEN && t in MIN_APK_SIZE..MAX_APK_SIZE
            ) PartMeta(v, k, t) else null
        }
    } catch (e: IOException) {
        Log.w(TAG, "не прочитать метку частичной загрузки: ${e.message}")
        null
    }

    /**
     * A write failure is only logged, and the download itself continues.
     */
    private fun writePartMeta(metaFile: File, meta: PartMeta) {
        try {
            metaFile.writeText("${meta.validator}\n${meta.urlKey}\n${meta.total}",
                Charsets.UTF_8)
        } catch (e: IOException) {
            // Без метки частичную загрузку просто не удастся продолжить.
            Log.w(TAG, "не записать метку частичной загрузки: ${e.message}")
        }
    }

    // Сильный ETag ответа или null.
    private fun strongValidatorOf(conn: HttpURLConnection): String? {
        // Weak W/ ETags and unquoted values give null; that makes a 206 response fail and a 200
        // response non-resumable.
        val v = conn.getHeaderField("ETag")?.trim()
        return v?.takeIf { isWellFormedValidator(it) }
    }

    // Сильный ETag в кавычках, не длиннее PART_META_MAX_LEN и без управляющих
    // символов (они ломали бы построчный формат метки).
    private fun isWellFormedValidator(v: String) = !v.startsWith("W/") && !v.startsWith("w/") &&
            v.length >= 2 && v.length <= PART_META_MAX_LEN && v.startsWith("\"") && v.endsWith("\"") &&
            v.none { it.code < 0x20 || it.code == 0x7F }

    // Ключ адреса загрузки для метки: SHA-256 URL в hex, чтобы не писать URL на диск.
    private fun urlKeyOf(url: String): String =
        java.security.MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }

    // Общий размер из Content-Range ответа 206 с проверкой начала и конца диапазона.
    private fun parseTotalFromContentRange(
        header: String?,
        have: Long,
        expectedTotal: Long,
    ): Long {
        val h = header?.trim()
            ?: throw IllegalStateException("206 без Content-Range")
        // lastIndexOf is used so that only the text after the final slash is read as the total.
        val slash = h.lastIndexOf('/')
        if (slash < 0) throw IllegalStateException("непонятный Content-Range: $h")
        val total = h.substring(slash + 1).trim().toLongOrNull()
            ?: throw IllegalStateException("непонятный Content-Range: $h")
        // Диапазон вида «bytes 4194304-110230471/110230472».
        val range = h.removePrefix("bytes").trim().substringBefore('/').trim()
        val start = range.substringBefore('-').trim().toLongOrNull()
        val end = range.substringAfter('-', "").trim().toLongOrNull()
        if (start == null || start != have) {
            throw IllegalStateException(
                "сервер отдал хвост не с той позиции ($start вместо $have)"
            )
        }
        // Конец диапазона обязателен и должен лежать в пределах файла.
        if (end == null || end < start || total <= end) {
            throw IllegalStateException("противоречивый Content-Range: $h")
        }
        // Размер должен совпасть с меткой, иначе под тем же адресом другой файл.
        if (expectedTotal > 0 && total != expectedTotal) {
            throw IllegalStateException(
                "размер файла изменился ($total вместо $expectedTotal)"
            )
        }
        return total
    }

    // Отказ «нет места», если доступно меньше [needed]; не удалось измерить — пропускаем.
    private fun ensureFreeSpace(cacheDir: File, needed: Long) {
        // From Android 8 the allocatable byte count is used, which may include cached data that
        // the system can clear; older versions use the free bytes reported by StatFs.
        val available = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val storage = reactApplicationContext.getSystemService(StorageManager::class.java)
                storage.getAllocatableBytes(storage.getUuidForPath(cacheDir))
            } else {
                StatFs(cacheDir.absolutePath).availableBytes
            }
        } catch (t: Throwable) {
            Log.w(TAG, "не измерить свободное место: ${t.message}")
            // If the space cannot be measured, the check is skipped instead of failing the
            // download.
            return
        }
        if (available < needed) {
            val mb = 1_000_000L
            // Rounded up to whole megabytes: needing 250 000 000 bytes with 249 500 000 available
            // reports 1 MB.
            val missingMb = (needed - available + mb - 1) / mb
            Log.w(TAG, "места мало: свободно $available, нужно $needed")
            throw DownloadFailure(
                CODE_SPACE,
                "Не хватает места на телефоне: освободите примерно $missingMb МБ и повторите",
            )
        }
    }

    /**
     * null when the extra is absent; installErrorLabel then returns "none" unless the message
     * itself contains a token.
     */
    private fun legacyStatusOf(intent: Intent?): Int? = try {
        if (intent?.hasExtra(EXTRA_LEGACY_STATUS) == true)
            intent.getIntExtra(EXTRA_LEGACY_STATUS, 0)
        else null
    } catch (_: Throwable) { null }

    /**
     * Only non-null fields are put, so in JS the message, code, statusLabel and errorLabel fields
     * are optional; status is always present.
     */
    private fun emitInstallResult(
        status: String, message: String?, statusCode: Int? = null,
        statusLabel: String? = null, errorLabel: String? = null,
    ) {
        emit("apkInstallResult", Arguments.createMap().apply {
            putString("status", status)
            if (message != null) putString("message", message)
            if (statusCode != null) putInt("code", statusCode)
            if (statusLabel != null) putString("statusLabel", statusLabel)
            if (errorLabel != null) putString("errorLabel", errorLabel)
        })
    }

    /** Прогресс в уведомлении сервиса загрузки, с троттлингом. */
    private fun publishNotificationProgress(percent: Int) {
        val now = System.currentTimeMillis()
        // 100 % bypasses both limits, so the notification ends full. For example, after 10 % at
        // time T, 14 % is skipped, and 15 % is shown only once 2 s have passed.
        if (percent < 100 && (now - lastNotifAt < NOTIF_MIN_INTERVAL_MS ||
                percent - lastNotifPercent < NOTIF_MIN_STEP)
        ) return
        lastNotifAt = now
        lastNotifPercent = percent
        ApkDownloadService.publishProgress(reactApplicationContext, percent)
    }

    /**
     * Every progress value reaches JS, while the notification receives the same values through its
     * own filter.
     */
    private fun emitProgress(percent: Int) {
        val params = Arguments.createMap().apply { putInt("percent", percent) }
        emit("apkDownloadProgress", params)
        publishNotificationProgress(percent)
    }

    private fun emitDone() {
        emit("apkDownloadDone", Arguments.createMap())
    }

    /** Сообщить JS о повторе загрузки после обрыва. */
    private fun emitRetry(attempt: Int, code: String) {
        val params = Arguments.createMap().apply {
            putInt("attempt", attempt)
            putString("code", code)
        }
        emit("apkDownloadRetry", params)
    }

    /**
     * Отказ загрузки: сообщение + категория. [detail] передаётся только для
     * [CODE_VERIFY].
     */
    private fun emitError(message: String, code: String, detail: String? = null) {
        val params = Arguments.createMap().apply {
            putString("message", message)
            putString("code", code)
            // detail is dropped for every other code, even when the failure carries one.
            if (code == CODE_VERIFY && detail != null) putString("detail", detail)
        }
        emit("apkDownloadError", params)
    }

    /**
     * Every event path goes through here, including the broadcast receiver and the lifecycle
     * listener, so a bridge failure in those callbacks is contained.
     */
    private fun emit(eventName: String, params: WritableMap) = try {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    } catch (t: Throwable) {
        // JS-слой может быть недоступен — событие просто теряется.
        Log.w(TAG, "emit($eventName) skipped: ${t.message}")
    }

    // Нужны для NativeEventEmitter.
    @ReactMethod
    fun addListener(eventName: String) {
        // no-op
    }

    @ReactMethod
    fun removeListeners(count: Double) {
        // no-op
    }
}
