package online.meldafen.call

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Network
import android.os.Build
import android.util.Log

import androidx.core.content.pm.PackageInfoCompat

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Проверка скачанного APK перед установкой.
 *
 * Проверяет:
 *  - package совпадает с нашим приложением (по context.packageName);
 *  - подпись (signing cert SHA-256 список) СОВПАДАЕТ с текущей установленной
 *    версией приложения;
 *  - versionCode СТРОГО > versionCode установленного (только апгрейд —
 *    не downgrade до старого apk);
 *  - versionCode НЕ НИЖЕ ожидаемого (защита от stale CDN-кеша).
 *
 * Бросает [VerifyException] (это [SecurityException]) при несоответствии.
 */
object ApkVerifier {

    private const val TAG = "ApkVerifier"

    /** Стабильные коды причины отказа в [VerifyException.reason]. */
    const val REASON_PACKAGE = "package"
    const val REASON_SIGNATURE = "signature"
    const val REASON_NOT_NEWER = "not-newer"
    const val REASON_TARGET_MISMATCH = "target-mismatch"
    const val REASON_STALE = "stale"
    const val REASON_PARSE = "parse"
    /** Серверную политику версии прочитать не удалось. */
    const val REASON_POLICY_UNKNOWN = "policy-unknown"
    const val REASON_OTHER = "other"

    /** Точка публикации серверной политики версии. */
    const val POLICY_URL = "https://policy.example/arcary-version.json"
    /** System property by which a run points the policy at its own server; the default is [POLICY_URL]. */
    const val POLICY_URL_PROPERTY = "arcary.policyUrl"
    private const val POLICY_TIMEOUT_MS = 5_000
    private const val POLICY_MAX_BYTES = 1_000_000
    private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
    private const val POLICY_MAX_REDIRECTS = 3

    class VerifyException(val reason: String, message: String, cause: Throwable? = null) :
        SecurityException(message, cause)

    /**
     * @param expectedVersionCode ожидаемая версия. Если APK по versionCode ниже
     *        этого — падаем с REASON_STALE (защита от CDN-кеша).
     * @return фактический versionCode проверенного APK при успехе.
     */
    fun verify(context: Context, apkFile: File, expectedVersionCode: Long): Long {
        /**
         * VerifyException passes through unchanged so its reason survives; any other throwable,
         * such as a missing installed package, is wrapped as REASON_OTHER, so callers only ever
         * see VerifyException.
         */
        return try {
            verifyOrThrow(context, apkFile, expectedVersionCode)
        } catch (e: VerifyException) {
            throw e
        } catch (t: Throwable) {
            throw VerifyException(REASON_OTHER, t.message ?: "Проверка APK не пройдена", t)
        }
    }

    private fun verifyOrThrow(context: Context, apkFile: File, expectedVersionCode: Long): Long {
        val pm = context.packageManager
        val ourPkg = context.packageName
        // On API 28+ certificates come from SigningInfo, earlier from the deprecated signatures
        // array; the installed package is queried with the same flags so both sides are read from
        // the same source.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val archiveInfo: PackageInfo = pm.getPackageArchiveInfo(apkFile.absolutePath, flags)
            ?: throw VerifyException(REASON_PARSE, "Не удалось разобрать скачанный APK")

        if (archiveInfo.packageName != ourPkg) {
            throw VerifyException(REASON_PACKAGE, "APK другого приложения: ${archiveInfo.packageName}")
        }

        // Подпись нового должна совпадать с подписью ТЕКУЩЕЙ установленной версии.
        val installedInfo = pm.getPackageInfo(ourPkg, flags)
        if (!sameSigner(installedInfo, archiveInfo)) {
            throw VerifyException(REASON_SIGNATURE, "Подпись APK не совпадает с установленным приложением")
        }

        val installedCode = PackageInfoCompat.getLongVersionCode(pm.getPackageInfo(ourPkg, 0))
        val archiveCode = PackageInfoCompat.getLongVersionCode(archiveInfo)
        // Equal versions are rejected too: installed 100 and APK 100 fail as not newer.
        if (archiveCode <= installedCode) {
            throw VerifyException(REASON_NOT_NEWER, "Версия APK ($archiveCode) не новее установленной ($installedCode)")
        }
        // Zero or negative expectedVersionCode turns this check off. Example: installed 100,
        // expected 103, APK 102 passes the check above but fails here as stale.
        if (expectedVersionCode > 0 && archiveCode < expectedVersionCode) {
            throw VerifyException(
                REASON_STALE,
                "APK устарел ($archiveCode < ожидаемой $expectedVersionCode) — возможен stale-CDN",
            )
        }
        Log.i(TAG, "verify ok: pkg=$ourPkg $installedCode → $archiveCode (ожидалось >= $expectedVersionCode), подпись совпадает")
        return archiveCode
    }

    enum class PolicyVerdict { ALLOW, NEWER_THAN_POLICY, UNKNOWN }

    /**
     * Сеть-зависимое решение: опубликованная политика vs версия APK.
     * Решение принимает [decidePolicy]. Сеть/остальное → UNKNOWN.
     */
    fun policyVerdict(
        context: Context,
        apkVersionCode: Long,
        network: Network? = null,
        /** Вызывается с HTTP-соединением политики до и после получения кода ответа. */
        onConn: (HttpURLConnection) -> Unit = {},
    ): PolicyVerdict = decidePolicy(apkVersionCode, readPolicyLatest(network, onConn))

    /** Чистое решение политики без сети. */
    fun decidePolicy(apkVersionCode: Long, policyLatest: Long?): PolicyVerdict {
        // A zero, negative or missing policy counts as unknown, never as permission. Example:
        // policy 104 allows APK 104 and older, while APK 105 is newer than policy.
        if (policyLatest == null || policyLatest <= 0) return PolicyVerdict.UNKNOWN
        return if (apkVersionCode > policyLatest) PolicyVerdict.NEWER_THAN_POLICY else PolicyVerdict.ALLOW
    }

    /**
     * Гард политики для обновления: версия, опережающая серверную политику, не ставится.
     * При недоступной политике тоже не пускаем, а бросаем REASON_POLICY_UNKNOWN
     * с понятным сообщением.
     */
    fun requirePolicyAllows(context: Context, apkVersionCode: Long, network: Network? = null) {
        // Only ALLOW returns normally; an unknown policy blocks the update just like a mismatch,
        // with its own reason.
        when (policyVerdict(context, apkVersionCode, network)) {
            PolicyVerdict.NEWER_THAN_POLICY -> throw VerifyException(
                REASON_TARGET_MISMATCH,
                "Эта версия сейчас не выпускается — обновление отменено. Попробуйте позже.",
            )
            // Неизвестна (оффлайн / парсинг упал) — осмысленное сообщение, не сайлент.
            PolicyVerdict.UNKNOWN -> throw VerifyException(
                REASON_POLICY_UNKNOWN,
                "Не удалось проверить актуальную версию. Проверьте интернет и повторите.",
            )
            PolicyVerdict.ALLOW -> Unit
        }
    }

    /** versionCode скачанного APK; null если не разобрать. */
    fun archiveVersionCode(context: Context, apkFile: File): Long? = try {
        context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?.let { PackageInfoCompat.getLongVersionCode(it) }
    } catch (_: Throwable) { null }

    /**
     * Читает latestVersionCode из серверной политики через [network]
     * (без network — системный дефолт). Любой сбой/мусор/нестрогий
     * JSON → null (UNKNOWN у вызывающего).
     */
    private fun readPolicyLatest(
        network: Network?,
        onConn: (HttpURLConnection) -> Unit,
    ): Long? {
        var c: HttpURLConnection? = null
        return try {
            // Редиректы вручную: каждый шаг — только https, число редиректов ограничено.
            var url = URL("${System.getProperty(POLICY_URL_PROPERTY, POLICY_URL)}?_=${System.currentTimeMillis()}")
            var hops = 0
            while (true) {
                val conn = if (network != null) network.openConnection(url) as HttpURLConnection
                           else url.openConnection() as HttpURLConnection
                c = conn
                conn.connectTimeout = POLICY_TIMEOUT_MS
                conn.readTimeout = POLICY_TIMEOUT_MS
                conn.useCaches = false
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Cache-Control", "no-cache")
                // The hook runs once before the request is sent and once after the response code
                // is known.
                onConn(conn)
                val code = conn.responseCode
                onConn(conn)
                // After three followed redirects, a fourth redirect response leaves the loop here
                // and then fails the 200 check below, giving null.
                if (code !in REDIRECT_CODES || hops >= POLICY_MAX_REDIRECTS) break
                // A redirect without Location gives null; a relative Location is resolved against
                // the current URL.
                val location = conn.getHeaderField("Location") ?: return null
                url = URL(url, location)        // resolve относительного Location
                if (url.protocol != "https") return null   // не уходим с https
                conn.disconnect()
                // Cleared so that if opening the next connection throws, finally does not
                // disconnect this one a second time.
                c = null
                hops++
            }
            if (c!!.responseCode != HttpURLConnection.HTTP_OK) return null
            // cap 1 МБ: тело больше лимита → null (битый/огромный endpoint).
            val bytes = c.inputStream.use { ins ->
                val buf = ByteArrayOutputStream()
                val tmp = ByteArray(16_384)
                while (true) {
                    val n = ins.read(tmp)
                    if (n == -1) break
                    buf.write(tmp, 0, n)
                    // Size is checked after each write, so a body of exactly POLICY_MAX_BYTES is
                    // accepted and reading stops at most one 16 KiB chunk past the limit.
                    if (buf.size() > POLICY_MAX_BYTES) return null
                }
                buf.toByteArray()
            }
            // BOM срезаем до строгого разбора.
            parsePolicyLatest(String(bytes, Charsets.UTF_8).removePrefix("\uFEFF"))
        } catch (t: Throwable) {
            Log.w(TAG, "политику прочитать не удалось: ${t.javaClass.simpleName}")
            null
        } finally {
            c?.let { try { it.disconnect() } catch (_: Throwable) {} }
        }
    }

    /**
     * Строгий парсер серверной политики. Возвращает android.latestVersionCode
     * только из строгого JSON (ровно один корневой объект), где все целые > 0
     * и ≤ 2^53−1, minVersionCode ≤ latestVersionCode, apkUrl — строка https.
     * Иначе null.
     */
    fun parsePolicyLatest(body: String): Long? {
        return try {
            // The strict check runs first; nextValue below reads a single value only.
            if (!StrictJson.isSingleObject(body)) throw IllegalArgumentException("не строгий JSON")
            val root = JSONTokener(body).nextValue() as? JSONObject
                ?: throw IllegalArgumentException("не объект")
            val android = root.optJSONObject("android")
            val latest = posInt(android?.opt("latestVersionCode"))
            val min = posInt(android?.opt("minVersionCode"))
            val apkUrl = android?.opt("apkUrl")
            // minVersionCode is only validated, never returned; a bad or missing apkUrl voids the
            // whole policy.
            if (latest == null || min == null || min > latest ||
                apkUrl !is String || !apkUrl.startsWith("https://")) null
            else latest
        } catch (t: Throwable) {
            null
        }
    }

    /** Целое > 0 и ≤ 2^53−1; дробные/строковые/NaN/∞/> 2^53−1 отклоняются. */
    private fun posInt(v: Any?): Long? = when (v) {
        is Int -> v.toLong().takeIf { it > 0 }
        is Long -> v.takeIf { it in 1..9_007_199_254_740_991L }
        is Double -> v.takeIf {
            // Whole-valued doubles pass, so 5.0 gives 5 while 5.5 is rejected; NaN fails the
            // comparisons.
            it > 0 && it <= 9_007_199_254_740_991.0 && it == kotlin.math.floor(it)
        }?.toLong()
        else -> null
    }

    /**
     * Sha-256 множество сертификатов подписи пакета:
     *  - API 28+: SigningInfo.apkContentsSigners, если в APK несколько signers,
     *    иначе signingCertificateHistory.
     *  - API < 28: PackageInfo.signatures.
     * Равенство непустых множеств — пакет подписан тем же ключом.
     */
    private fun sameSigner(a: PackageInfo, b: PackageInfo): Boolean {
        fun fingerprints(info: PackageInfo): Set<String> {
            val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val si = info.signingInfo ?: return emptySet()
                // With several current signers the whole signer set is compared; otherwise the
                // rotation history is, so both packages must carry the same certificate lineage.
                if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
            } else {
                @Suppress("DEPRECATION") info.signatures
            }
            val md = MessageDigest.getInstance("SHA-256")
            // Signatures whose digest fails are dropped; the single digest instance is reset
            // before each use.
            return sigs.orEmpty().mapNotNull { sig ->
                runCatching {
                    md.reset()
                    md.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
                }.getOrNull()
            }.toSet()
        }
        val fa = fingerprints(a)
        val fb = fingerprints(b)
        // Empty sets never match, so a package with no readable signature fails; set equality
        // ignores order.
        return fa.isNotEmpty() && fb.isNotEmpty() && fa == fb
    }

    /** Текущий versionCode установленного приложения; null при ошибке. */
    fun installedVersionCode(context: Context): Long? = try {
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0),
        )
    } catch (t: Throwable) {
        Log.w(TAG, "installedVersionCode failed: ${t.message}")
        null
    }
}
