/*
 * Runs the APK updater native module end to end under Robolectric. A local HttpServer on a free
 * port serves the policy JSON, a redirect and the APK. Each test steers the responses through
 * fields such as apk, etag, policy, hold, trickle and forcedStatus, and apkRequests records what
 * the client asked for. setUp starts the server, points the policy property at it, builds
 * MainActivity, records the installed app as signed by the test key, and captures every JS event.
 * Tests call module methods through JsPromise and assert on resolved values, rejection codes and
 * event payloads. The two shadows let the framework's v2 signature check run on the JVM.
 */
package online.meldafen.call

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import com.android.apksig.ApkSigner
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.res.android.ApkAssetsCache
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Random
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * The device's part that Robolectric lacks for APK Signature Scheme v2: the framework reads the APK
 * through an mmap (Android's DirectByteBuffer), which a JVM cannot build; this reads the same bytes.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowApkFileDataSource {
    /**
     * The shadowed data source instance; its private fields mFd and mFilePosition give the file
     * and the base offset to read from.
     */
    @RealObject lateinit var real: Any

    /**
     * Stands in for the mmap read. It copies size bytes, starting at mFilePosition + offset, into
     * a heap buffer and hands them to the digester's consume method.
     */
    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        val fd: FileDescriptor = ReflectionHelpers.getField(real, "mFd")
        // offset is relative to the data source's own start in the file, so it is added to
        // mFilePosition. For example, mFilePosition 1000 and offset 24 read from byte 1024.
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buf = ByteBuffer.allocate(size)
        val channel = FileInputStream(fd).channel
        // Each positional read fills from start plus the bytes already read, so short reads leave
        // no gap. The loop stops when the buffer is full or read returns -1 at end of file.
        // Positional reads leave the channel's own position untouched.
        while (buf.hasRemaining() && channel.read(buf, start + buf.position()) >= 0) Unit
        // flip sets the limit to the bytes actually read and the position to 0, so consume sees
        // exactly that data. At an early end of file it gets fewer than size bytes.
        buf.flip()
        // DataDigester is not in the public SDK, so consume is found by reflection; setting
        // isAccessible allows the call whatever the method's visibility.
        md.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(md, buf)
    }
}

/** Robolectric's ShadowSigningInfo only reports signers set on it; this lets the framework's own SigningInfo answer. */
@Implements(SigningInfo::class)
class ShadowFrameworkSigningInfo

/**
 * Both shadows are installed so that the framework's APK signature check can read the test APKs
 * and report their real signers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApkFileDataSource::class, ShadowFrameworkSigningInfo::class])
class ApkUpdaterTest {
    /** APKs built for the run with Debian's aapt, signed (v2) with keys made for the run. */
    object Apks {
        /**
         * The directory is wiped and recreated once, when Apks is first used, so every run builds
         * its APKs from scratch.
         */
        private val dir = File("target/test-apks").apply { deleteRecursively(); mkdirs() }
        /**
         * Merges stderr into stdout and drains it before waitFor, so a full pipe cannot stall the
         * tool. A nonzero exit fails with the tool's output as the message.
         */
        private fun run(vararg cmd: String) {
            val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val out = p.inputStream.readBytes()
            check(p.waitFor() == 0) { String(out) }
        }
        /**
         * Generates an RSA key with a self-signed certificate in a PKCS12 keystore, then loads
         * both back from the file.
         */
        private fun key(alias: String): Pair<PrivateKey, X509Certificate> {
            val ks = File(dir, "$alias.p12")
            run("keytool", "-genkeypair", "-keystore", ks.path, "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=$alias", "-validity", "2")
            val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
            return store.getKey(alias, "secret".toCharArray()) as PrivateKey to store.getCertificate(alias) as X509Certificate
        }
        /**
         * ours is public because setUp records its certificate as the installed app's signer;
         * theirs signs only wrongSigner.
         */
        val ours = key("ours")
        private val theirs = key("theirs")
        /**
         * Packs a minimal manifest and random padding with aapt, then signs with v2 only, the
         * scheme that ShadowApkFileDataSource serves.
         */
        private fun apk(name: String, versionCode: Int, signer: Pair<PrivateKey, X509Certificate> = ours,
                        pkg: String = "online.meldafen.call", padBytes: Int = 150_000): ByteArray {
            val src = File(dir, name).apply { mkdirs() }
            File(src, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
                package="$pkg" android:versionCode="$versionCode"><uses-sdk android:minSdkVersion="24"/><application/></manifest>""")
            File(src, "assets").mkdirs()
            // The padding is seeded by versionCode, so v5, wrong and other get identical padding
            // bytes; padBytes sets the APK's bulk.
            File(src, "assets/pad.bin").writeBytes(ByteArray(padBytes).also { Random(versionCode.toLong()).nextBytes(it) })
            run("aapt", "package", "-f", "-M", "$src/AndroidManifest.xml", "-A", "$src/assets", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", "$src/unsigned.apk")
            ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder(name, signer.first, listOf(signer.second)).build()))
                .setInputApk(File(src, "unsigned.apk")).setOutputApk(File(src, "app.apk"))
                .setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false).build().sign()
            return File(src, "app.apk").readBytes()
        }
        /**
         * The 2.5 MB padding gives the download room for several progress steps and for the resume
         * test's 2,101,248-byte partial file.
         */
        val v5 = apk("v5", 5, padBytes = 2_500_000)
        val v1 = apk("v1", 1)
        val wrongSigner = apk("wrong", 5, signer = theirs)
        val otherPackage = apk("other", 5, pkg = "online.meldafen.other")
    }

    private lateinit var server: HttpServer
    private lateinit var base: String
    @Volatile private var apk = Apks.v5
    @Volatile private var etag = "\"v5\""
    @Volatile private var policy = policyJson(5)
    /**
     * When set, each /app.apk request waits on this latch before sending its body, which keeps a
     * download in flight.
     */
    @Volatile private var hold: CountDownLatch? = null
    /**
     * One-shot flag: the next /app.apk request reads it, resets it, then sends its body in 16 KB
     * chunks 50 ms apart.
     */
    @Volatile private var trickle = false
    private val serverThreads = Executors.newCachedThreadPool()
    /**
     * Each /app.apk request takes at most one queued status and answers with only that status and
     * no body.
     */
    private val forcedStatus = ConcurrentLinkedQueue<Int>()
    /**
     * The Range and If-Range headers of each /app.apk request, in arrival order, with null where a
     * header was absent.
     */
    private val apkRequests = Collections.synchronizedList(ArrayList<Map<String, String?>>())

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var module: ApkUpdaterModule
    /**
     * Every JS event as a name and payload map. The list is synchronized because events may arrive
     * off the test thread.
     */
    private val events = Collections.synchronizedList(ArrayList<Pair<String, Map<String, Any?>>>())

    /**
     * A valid policy with the given latestVersionCode, minVersionCode 1 and an https apkUrl.
     */
    private fun policyJson(latest: Int) =
        """{"android":{"latestVersionCode":$latest,"minVersionCode":1,"apkUrl":"https://127.0.0.1/app.apk"}}"""

    @Before
    fun setUp() {
        // Port 0 binds a free port; base is built from the bound address once the server has
        // started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool, so a held or trickling download does not block the other requests.
        server.executor = serverThreads
        server.createContext("/policy.json") { ex ->
            val body = policy.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // Redirects to the policy over plain http; the policy test uses it to check redirect
        // handling.
        server.createContext("/moved") { ex ->
            ex.responseHeaders.add("Location", "$base/policy.json")
            ex.sendResponseHeaders(302, -1)
            ex.close()
        }
        server.createContext("/app.apk") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            val ifRange = ex.requestHeaders.getFirst("If-Range")
            apkRequests += mapOf("Range" to range, "If-Range" to ifRange)
            // A forced status ends the exchange before hold or trickle are read, so it uses up
            // neither of them.
            forcedStatus.poll()?.let { ex.sendResponseHeaders(it, -1); ex.close(); return@createContext }
            hold?.await()
            val slow = trickle.also { trickle = false }
            val body = apk
            // Resumes only when If-Range equals the current etag. For example, "bytes=2101248-"
            // with If-Range "v5" (in quotes) gives from = 2101248. Any mismatch gives 0 and a full
            // 200.
            val from = if (range != null && ifRange == etag) range.removePrefix("bytes=").removeSuffix("-").toInt() else 0
            ex.responseHeaders.add("ETag", etag)
            // For example, from 100 in a 1000-byte body gives "bytes 100-999/1000", status 206 and
            // length 900.
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            try {
                ex.responseBody.use { out ->
                    var at = from
                    // Without trickle the whole remaining body goes out in one write.
                    val step = if (slow) 16_384 else body.size
                    while (at < body.size) {
                        val n = minOf(step, body.size - at)
                        out.write(body, at, n); out.flush(); at += n
                        if (slow) Thread.sleep(50)
                    }
                }
            } catch (_: Exception) {
                // The client went away (an aborted prefetch).
            }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // Makes ApkVerifier fetch the policy from the local server; tearDown clears the property.
        System.setProperty(ApkVerifier.POLICY_URL_PROPERTY, "$base/policy.json")

        // setup() drives MainActivity through create, start and resume, so the React context
        // exists afterwards.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = controller.get().application
        // The device's record of the installed app: signed with the same key as the update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(2, listOf(Signature(Apks.ours.second.encoded)), null, null)
        // The !! fails setUp if no React context was created.
        val react = (app as MainApplication).reactNativeHost.currentReactContext!!
        // The listener is registered before any test call, so no event is missed.
        react.addJSEventListener { name, data -> events += name to ((data as? ReadableMap)?.toHashMap() ?: emptyMap()) }
        module = react.getNativeModule("ApkUpdaterNative") as ApkUpdaterModule
    }

    @After
    fun tearDown() {
        // Releases a held request so its server thread can finish before the server stops.
        hold?.countDown()
        server.stop(0)
        // shutdownNow interrupts threads still sleeping in a trickle.
        serverThreads.shutdownNow()
        System.clearProperty(ApkVerifier.POLICY_URL_PROPERTY)
    }

    /**
     * Hands a fresh JsPromise to block and returns it once settled.
     */
    private fun call(block: (Promise) -> Unit): JsPromise = JsPromise().also(block).await()
    private fun named(name: String) = events.filter { it.first == name }.map { it.second }
    /**
     * The expected version code is passed as a double, the way a JS number arrives.
     */
    private fun install(expected: Int = 5) = call { module.downloadAndInstall("$base/app.apk", expected.toDouble(), it) }
    private val cache get() = controller.get().cacheDir
    /**
     * Polls every 5 ms and fails with "timed out" after 20 s.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(5) }
    }

    @Test
    fun versionInstallPermissionAndItsSettingsScreen() {
        // Under Robolectric the installed app reports version code 1, which the refusal cases rely
        // on.
        assertEquals(1.0, call { module.getVersionCode(it) }.value)
        // The permission reads false until the shadow package manager allows install requests.
        assertEquals(false, call { module.canRequestInstall(it) }.value)
        shadowOf(controller.get().packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call { module.canRequestInstall(it) }.value)

        // The request resolves true and starts the per-app unknown-sources screen for this
        // package.
        assertEquals(true, call { module.openInstallPermissionSettings(it) }.value)
        val opened = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        assertEquals("package:online.meldafen.call", opened.dataString)
    }

    @Test
    fun downloadVerifiesAndCommitsAnInstallerSession() {
        // The full path: download, verify and commit.
        assertEquals(true, install().value)
        val percents = named("apkDownloadProgress").map { (it["percent"] as Double).toInt() }
        assertEquals(0, percents.first())
        assertEquals(100, percents.last())
        // Progress must never go down, starting at 0 and ending at 100.
        assertEquals(percents.sorted(), percents)
        assertEquals(listOf(emptyMap<String, Any?>()), named("apkDownloadDone"))
        // Runs the queued main-looper work, so the commit's status broadcast reaches the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric's session commit reports at once, but without EXTRA_STATUS: the receiver
        // still turns that broadcast into apkInstallResult.
        assertEquals(-999.0, named("apkInstallResult").single()["code"])
    }

    @Test
    fun installStatusBecomesApkInstallResultAndConfirmationWaitsForTheApp() {
        // The promise is polled with waitUntil instead of idling the main looper.
        val p = JsPromise().also { module.downloadAndInstall("$base/app.apk", 5.0, it) }
        // The main looper is left still, so Robolectric's own commit report stays queued.
        waitUntil { p.settled }
        val app = controller.get().application
        // The install-status receiver is the one whose first action has the INSTALL_STATUS prefix.
        // single() fails if there are none or several.
        val status = shadowOf(app).registeredReceivers
            .single { it.intentFilter.countActions() > 0 && it.intentFilter.getAction(0).startsWith("online.meldafen.call.INSTALL_STATUS.") }
        // Delivers a status straight to that receiver, as the installer would, adding any extras
        // given in extra.
        fun report(code: Int, extra: Intent.() -> Unit = {}) = status.broadcastReceiver.onReceive(app,
            Intent(status.intentFilter.getAction(0)).putExtra(PackageInstaller.EXTRA_STATUS, code).apply(extra))
        val results = { named("apkInstallResult").map { it["status"] } }

        // With the activity paused, a pending-user-action status reports await-foreground and
        // starts nothing.
        controller.pause()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        report(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(listOf("await-foreground"), results())
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        // Resuming reports pending-user and launches the confirmation intent that was held back.
        controller.resume()
        assertEquals(listOf("await-foreground", "pending-user"), results().take(2))
        assertEquals(confirm.action, shadowOf(controller.get()).nextStartedActivity.action)

        // A success status is reported and the downloaded file is removed from the cache.
        report(PackageInstaller.STATUS_SUCCESS)
        assertEquals("success", results().last())
        assertFalse(File(cache, "update.apk").exists())
    }

    @Test
    fun downloadServiceShowsProgressWhileTheDownloadRuns() {
        // The latch keeps the first download open while a second call is made.
        hold = CountDownLatch(1)
        val p = JsPromise().also { module.downloadAndInstall("$base/app.apk", 5.0, it) }
        // A second call while a download runs is rejected with already_downloading.
        assertEquals("already_downloading", call { module.downloadAndInstall("$base/app.apk", 5.0, it) }.code)

        val app = controller.get().application
        val nm = app.getSystemService(NotificationManager::class.java)
        // Notification 4478's text, or null once the notification is gone.
        val text = { shadowOf(nm).getNotification(4478)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(ApkDownloadService::class.java.name, started.component!!.className)
        // The system's part: it runs the started service.
        val service = Robolectric.buildService(ApkDownloadService::class.java, started).create().startCommand(0, 1)
        // Before any body byte arrives, the notification shows 0%.
        assertEquals("Загрузка обновления… 0%", text())
        assertEquals(ApkDownloadService.CHANNEL_ID, shadowOf(nm).getNotification(4478).channelId)

        var atDone: String? = null
        (app as MainApplication).reactNativeHost.currentReactContext!!
            .addJSEventListener { name, _ -> if (name == "apkDownloadDone") atDone = text() }
        hold!!.countDown()
        assertEquals(true, p.await().value)
        assertEquals("Загрузка обновления… 100%", atDone)
        // After completion the notification is cancelled and the service is stopped.
        assertNull(text())
        assertEquals(ApkDownloadService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroying the service resets the running flag.
        service.destroy()
        assertFalse(ApkDownloadService.running)
    }

    @Test
    fun refusalsReportTheirReasonAndReject() {
        // Swaps in the APK and policy and clears events. It then expects a download_failed
        // rejection with exactly one verify error, and returns that error's detail.
        fun refusal(bytes: ByteArray, expected: Int = 5, policyBody: String = policyJson(5)): Any? {
            apk = bytes; policy = policyBody; events.clear()
            // Robolectric keeps a parsed APK per path for the JVM's life; a device reads the new file.
            ReflectionHelpers.getStaticField<MutableMap<*, *>>(ApkAssetsCache::class.java, "cachedApkAssetsPtrs").clear()
            assertEquals("download_failed", install(expected).code)
            val error = named("apkDownloadError").single()
            assertEquals("verify", error["code"])
            return error["detail"]
        }
        // The installed app is version 1, so an APK with version code 1 is not newer.
        assertEquals("not-newer", refusal(Apks.v1))
        assertEquals("signature", refusal(Apks.wrongSigner))
        assertEquals("package", refusal(Apks.otherPackage))
        // v5 passed with an expected version of 6 is refused as stale.
        assertEquals("stale", refusal(Apks.v5, expected = 6))
        assertEquals("parse", refusal(ByteArray(150_000).also { Random(7).nextBytes(it) }))
        // A policy saying latest 4 does not match an APK with version 5.
        assertEquals("target-mismatch", refusal(Apks.v5, policyBody = policyJson(4)))
        // These refusals delete the file and leave no installer session open.
        assertFalse(File(cache, "update.apk").exists())
        assertTrue(controller.get().packageManager.packageInstaller.mySessions.isEmpty())
        // An unreadable policy defers the install and keeps the file.
        assertEquals("policy-unknown", refusal(Apks.v5, policyBody = policyJson(5) + "{}"))
        assertTrue(File(cache, "update.apk").exists())
    }

    @Test
    fun onlyFailuresThatMayPassAreRetried() {
        // A 404 fails at once with http-4xx and no retry event.
        forcedStatus += 404
        assertEquals("download_failed", install().code)
        assertEquals(listOf(mapOf("code" to "http-4xx", "message" to "Сервер вернул HTTP 404")), named("apkDownloadError"))
        assertTrue(named("apkDownloadRetry").isEmpty())

        // A 503 is retried once (attempt 1), and the second request gets the file.
        forcedStatus += 503
        assertEquals(true, install().value)
        assertEquals(listOf(mapOf("attempt" to 1.0, "code" to "http-5xx")), named("apkDownloadRetry"))
    }

    @Test
    fun interruptedDownloadResumesWithRangeAndIfRange() {
        val url = "$base/app.apk"
        // 2 MiB + 4 KiB = 2,101,248 bytes already on disk.
        val have = 2 * 1024 * 1024 + 4096
        // Hex SHA-256 of the URL, written into the meta file so that the part is taken as
        // belonging to this URL.
        val urlKey = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        fun leavePart() {
            File(cache, "update.apk").delete()
            File(cache, "update.apk.part").writeBytes(Apks.v5.copyOf(have))
            // The meta file holds three lines: the ETag, the URL key and the total size.
            File(cache, "update.apk.part.meta").writeText("\"v5\"\n$urlKey\n${Apks.v5.size}")
            events.clear(); apkRequests.clear()
        }
        val percents = { named("apkDownloadProgress").map { it["percent"] as Double } }

        leavePart()
        assertEquals(true, install().value)
        // One request only, resuming at the part's length and quoting the stored ETag.
        assertEquals(listOf(mapOf("Range" to "bytes=$have-", "If-Range" to "\"v5\"")), apkRequests)
        // The first progress value is already near the part's share of the file, with 1 point
        // allowed for rounding.
        assertTrue(percents().first() >= have * 100.0 / Apks.v5.size - 1)

        // The file changed on the server: If-Range fails, the whole file comes and replaces the part.
        leavePart()
        // With the ETag changed, the server ignores the range and sends a full 200, so progress
        // restarts at 0.
        etag = "\"v5b\""
        assertEquals(true, install().value)
        assertEquals(0.0, percents().first(), 0.0)
    }

    @Test
    fun policyIsReadStrictlyAndDecidesTheVerdict() {
        // Serves body as the policy and asks for the verdict on version 5.
        fun verdict(body: String) = run { policy = body; ApkVerifier.policyVerdict(controller.get(), 5) }
        assertEquals(ApkVerifier.PolicyVerdict.ALLOW, verdict(policyJson(5)))
        // A leading byte-order mark is accepted, and latest 9 at or above 5 allows the install.
        assertEquals(ApkVerifier.PolicyVerdict.ALLOW, verdict("\uFEFF" + policyJson(9)))
        // A policy whose latest is 4 sits below the candidate 5.
        assertEquals(ApkVerifier.PolicyVerdict.NEWER_THAN_POLICY, verdict(policyJson(4)))
        val android = { fields: String -> """{"android":{$fields}}""" }
        // Each case must be UNKNOWN: trailing data, a stray comma, an array root, a fractional or
        // string version code, min above latest, an http apkUrl, and a body over a million bytes.
        // The assertion message shows the first 80 characters of the failing case.
        for (bad in listOf(
            policyJson(5) + "{}", policyJson(5).replace("{", "{ ,"), "[" + policyJson(5) + "]",
            android(""""latestVersionCode":5.5,"minVersionCode":1,"apkUrl":"https://a/b""""),
            android(""""latestVersionCode":"5","minVersionCode":1,"apkUrl":"https://a/b""""),
            android(""""latestVersionCode":5,"minVersionCode":6,"apkUrl":"https://a/b""""),
            android(""""latestVersionCode":5,"minVersionCode":1,"apkUrl":"http://a/b""""),
            policyJson(5).dropLast(1) + ",\"pad\":\"" + "x".repeat(1_000_000) + "\"}",
        )) assertEquals(bad.take(80), ApkVerifier.PolicyVerdict.UNKNOWN, verdict(bad))
        // 5.0 counts as the integer 5, unlike 5.5.
        assertEquals(5L, ApkVerifier.parsePolicyLatest(android(""""latestVersionCode":5.0,"minVersionCode":1,"apkUrl":"https://a/b"""")))

        // Redirects are followed only to https.
        policy = policyJson(5)
        // /moved redirects to http, which is not followed, so the verdict is UNKNOWN.
        System.setProperty(ApkVerifier.POLICY_URL_PROPERTY, "$base/moved")
        assertEquals(ApkVerifier.PolicyVerdict.UNKNOWN, ApkVerifier.policyVerdict(controller.get(), 5))
    }

    /**
     * Creates the job service and starts it with job id 4479. onStartJob must return true, meaning
     * the work continues after the call returns.
     */
    private fun runPrefetchJob(): ApkPrefetchJobService {
        val service = Robolectric.buildService(ApkPrefetchJobService::class.java).create().get()
        val params = JobParameters(null, null, 4479, PersistableBundle(), null, null, 0, false, false, false, null, null, null)
        assertTrue(service.onStartJob(params))
        return service
    }

    /**
     * Waits until the job has called jobFinished.
     */
    private fun finished(job: ApkPrefetchJobService) = shadowOf(job).also { waitUntil { it.isJobFinished } }

    @Test
    fun prefetchJobDownloadsAndVerifiesWhatTheUpdaterThenInstalls() {
        val scheduler = controller.get().getSystemService(JobScheduler::class.java)
        // Scheduling resolves "scheduled" and leaves exactly one pending job that needs an
        // unmetered network.
        assertEquals("scheduled", call { module.schedulePrefetch("$base/app.apk", 5.0, it) }.value)
        val job = scheduler.allPendingJobs.single()
        assertEquals(ApkPrefetchJobService::class.java.name, job.service.className)
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.networkType)

        // A successful prefetch finishes without asking to be rescheduled.
        assertFalse(finished(runPrefetchJob()).isRescheduleNeeded)
        // The outcome is handed out once; a second take returns null.
        assertEquals("ready", call { module.takePrefetchOutcome(it) }.value)
        assertNull(call { module.takePrefetchOutcome(it) }.value)
        // Only the version code of the prefetched file counts as downloaded.
        assertEquals(true, call { module.isUpdateDownloaded(5.0, it) }.value)
        assertEquals(false, call { module.isUpdateDownloaded(6.0, it) }.value)

        // The updater installs the prefetched file without downloading it again.
        assertEquals(true, install().value)
        // Only the prefetch's request reached the server, and the install reports 100% and done
        // once each.
        assertEquals(1, apkRequests.size)
        assertEquals(listOf(100.0), named("apkDownloadProgress").map { it["percent"] })
        assertEquals(1, named("apkDownloadDone").size)

        // Cancelling removes the pending job.
        assertEquals(true, call { module.cancelPrefetch(it) }.value)
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }

    @Test
    fun userDownloadCutsThePrefetchAndWaitsForItToLetGo() {
        // The prefetch's body trickles, so the user's install starts while it is still streaming.
        trickle = true
        call { module.schedulePrefetch("$base/app.apk", 5.0, it) }
        val job = runPrefetchJob()
        // Waits until the prefetch's request has reached the server.
        waitUntil { apkRequests.isNotEmpty() }
        assertEquals(true, install().value)
        // The cut-off prefetch finishes asking to be rescheduled.
        assertTrue(finished(job).isRescheduleNeeded)
        // Being cut by the user's download is no failure of the prefetch.
        assertNull(call { module.takePrefetchOutcome(it) }.value)
        // Two requests: the cut-off prefetch and the user's full download.
        assertEquals(2, apkRequests.size)
    }

    @Test
    fun prefetchCutOffMidBodyIsRescheduledNotTakenForABrokenApk() {
        // The connection drops halfway through the body it announced.
        val cutting = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        serverThreads.execute {
            // Reads one request, announces the full length, writes half the body, then closes the
            // socket.
            cutting.accept().use { c ->
                c.getInputStream().read(ByteArray(8192))
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${apk.size}\r\n\r\n".toByteArray())
                c.getOutputStream().write(apk, 0, apk.size / 2)
            }
        }
        // The prefetch is pointed at the raw socket instead of the HttpServer.
        call { module.schedulePrefetch("http://127.0.0.1:${cutting.localPort}/app.apk", 5.0, it) }
        assertTrue(finished(runPrefetchJob()).isRescheduleNeeded)
        cutting.close()
        // The outcome is failed, and neither the final nor the prefetch file is left behind.
        assertEquals("failed", call { module.takePrefetchOutcome(it) }.value)
        assertFalse(File(cache, "update.apk").exists() || File(cache, "update.apk.prefetch").exists())
    }

    @Test
    fun bootReceiverReadsTheForegroundSwitchAndStartsNothing() {
        val app = controller.get().application
        // The messages ArcaryBootReceiver has logged so far.
        val logs = { ShadowLog.getLogsForTag("ArcaryBootReceiver").map { it.msg } }
        val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName)
        // With the switch off, a package-replaced broadcast logs "disabled".
        app.sendBroadcast(replaced)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(logs().single().contains("disabled"))

        ArcaryForegroundService.setEnabled(app, true)
        // Clears any start made by setEnabled, so the final check sees only what the receiver
        // started.
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(replaced)
        // The timezone-change intent adds no log line; the total stays at two.
        ArcaryBootReceiver().onReceive(app, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(logs().last().contains("headless-resume"))
        assertEquals(2, logs().size)
        // The receiver starts no service, only logs.
        assertNull(shadowOf(app).nextStartedService)
    }
}
