package online.meldafen.call

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.decoder.Decoder
import com.google.zxing.qrcode.detector.Detector

import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.gallarel.rustcomponents.sdk.GrantLoginWithQrCodeHandler
import org.gallarel.rustcomponents.sdk.GrantQrLoginProgress
import org.gallarel.rustcomponents.sdk.GrantQrLoginProgressListener
import org.gallarel.rustcomponents.sdk.HumanQrGrantLoginException
import org.gallarel.rustcomponents.sdk.QrCodeData
import org.gallarel.rustcomponents.sdk.QrCodeDecodeException

class QrLoginScannerActivity : ComponentActivity() {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var previewView: PreviewView? = null
    private lateinit var statusLabel: TextView
    @Volatile private var didScan = false
    private lateinit var spinner: ProgressBar
    private lateinit var checkCodeLabel: TextView
    private lateinit var checkCodePanel: LinearLayout
    private lateinit var scanFrame: View
    private var cancelBtn: Button? = null
    /// Set once the activity has produced its result (ok, error or cancel).
    @Volatile private var settled = false
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * One thread, so frames are analyzed one at a time and diagFrames needs no locking.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    // Number of frames logged for diagnostics.
    private var diagFrames = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen awake while scanning and granting the login.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (MatrixRustNative.activeClient() == null) {
            finishWithError(ERR_NOT_LOGGED_IN, "no active client")
            // Returns before buildOverlay, so the lateinit views are never set. Only paths that
            // leave them untouched may run after this.
            return
        }
        setContentView(buildOverlay())
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA_PERM)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_CAMERA_PERM) {
            // An interrupted request delivers empty arrays, and that counts as a denial.
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                showStatus("Нет доступа к камере. Разрешите камеру в настройках и попробуйте снова.")
            }
        }
    }

    override fun onDestroy() {
        // Unbinding first stops frames from reaching the executor before it is shut down.
        // Cancelling the scope then ends the grant coroutine.
        unbindCamera()
        analysisExecutor.shutdown()
        scope.cancel()
        super.onDestroy()
    }

    // ── CameraX + local QR decode ──────────────────────────────────────────
    //
    // Binds the back camera with a preview and an ImageAnalysis analyzer; each
    // frame's Y-plane is decoded with ZXing on a background executor.
    private fun startCamera() {
        // Null only before buildOverlay has run.
        val pv = previewView ?: return
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, where bindToLifecycle has to be called.
        future.addListener({
            try {
                val provider = future.get()
                cameraProvider = provider

                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(pv.surfaceProvider)

                // Keep-only-latest drops frames that arrive while a decode is running instead of
                // queuing them.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setTargetResolution(android.util.Size(1280, 720))
                    .build()
                analysis.setAnalyzer(analysisExecutor) { image ->
                    analyzeFrame(image)
                }

                // Clears any earlier binding so a second startCamera call does not bind the use
                // cases twice.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis
                )
            } catch (t: Throwable) {
                // Broad catch: a missing / broken camera must degrade to a
                // status string, never crash the host activity.
                Log.w(TAG, "startCamera failed: ${t.message}")
                showStatus("Камера недоступна")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun unbindCamera() {
        try {
            cameraProvider?.unbindAll()
        } catch (t: Throwable) {
            Log.w(TAG, "unbindCamera failed: ${t.message}")
        }
        cameraProvider = null
    }

    // ImageAnalysis analyzer — runs on `analysisExecutor`, NOT the main thread.
    // On the first successful decode the raw payload bytes are handed to the
    // main thread for the grant.
    private fun analyzeFrame(image: ImageProxy) {
        try {
            if (!didScan) {
                val raw = decodeQrRawBytes(image)
                if (raw != null) {
                    // Set on the analysis thread before the hand-off, so later frames skip
                    // decoding and onRawBytesScanned is queued once.
                    didScan = true
                    runOnUiThread { onRawBytesScanned(raw) }
                }
            }
        } catch (ignored: Throwable) {
            // A frame without a decodable QR code is skipped; keep scanning.
        } finally {
            // CameraX delivers no further frames until each ImageProxy is closed, so this runs on
            // every path, including failed decodes.
            image.close()
        }
    }

    // Decodes one frame locally with ZXing and returns the QR's payload bytes,
    // or null when the frame holds no usable QR code.
    private fun decodeQrRawBytes(image: ImageProxy): ByteArray? {
        val plane = yPlaneLuminance(image) ?: return null
        val source = PlanarYUVLuminanceSource(
            plane, image.width, image.height, 0, 0, image.width, image.height, false
        )
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        // Detect and decode the symbol directly to get at its raw codewords.
        val bits = Detector(bitmap.blackMatrix).detect(hints).bits
        // The symbol side is 17 + 4·version modules.
        val version = (bits.height - 17) / 4
        val result = Decoder().decode(bits, hints)
        val rawBytes = result.rawBytes ?: return null
        // rawBytes still carries the segment framing; parse it back into the
        // payload. The first few frames are logged for diagnostics.
        val reconstructed = decodeSegments(rawBytes, version)
        // Only the first three frames that reach segment parsing are logged, including ones that
        // produce no bytes.
        if (diagFrames < 3) {
            diagFrames++
            val prefix = reconstructed?.take(8)?.joinToString(" ") { "%02x".format(it) } ?: "nil"
            Log.i(
                TAG,
                "QR: v=$version rawLen=${rawBytes.size} bytes=${reconstructed?.size ?: -1} prefix=[$prefix]"
            )
        }
        return reconstructed
    }

    // ── QR segment decoder (ISO/IEC 18004) ─────────────────
    // Walks the segments of the raw codewords (4-bit mode indicator, character
    // count, data; MSB first) and concatenates their data. Byte, numeric and
    // alphanumeric segments are decoded, ECI designators are skipped. An
    // unknown mode or a truncated stream ends the walk with whatever was
    // collected so far; null when nothing was collected.
    private fun decodeSegments(payload: ByteArray, version: Int): ByteArray? {
        val bits = QrBitReader(payload)
        val out = ArrayList<Byte>(payload.size)
        while (true) {
            // mode indicator
            val mode = bits.read(4) ?: break
            if (mode == 0b0000) break // terminator — end of stream
            when (mode) {
                0b0100 -> { // byte mode
                    // The byte-mode count field is 8 bits for versions 1–9 and 16 bits from
                    // version 10.
                    val countBits = if (version >= 10) 16 else 8
                    val count = bits.read(countBits) ?: break
                    for (i in 0 until count) {
                        val b = bits.read(8) ?: return flushSegments(out)
                        out.add(b.toByte())
                    }
                }
                0b0010 -> { // Alphanumeric
                    // char-count 9/11/13 bits for v 1–9/10–26/27–40; 45-char table
                    val countBits = if (version >= 27) 13 else if (version >= 10) 11 else 9
                    val count = bits.read(countBits) ?: break
                    // pair chunks → 11 bits each, leftover single → 6 bits
                    var i = 0
                    while (i + 2 <= count) {
                        val v = bits.read(11) ?: return flushSegments(out)
                        // Two characters pack as 45·first + second, so "AC" is 10·45 + 12 = 462.
                        // Eleven bits can hold up to 2047, and any value of 2025 or more has no
                        // valid pair, so it is rejected below.
                        val hi = v / 45
                        val lo = v % 45
                        if (hi >= ALNUM.size || lo >= ALNUM.size) return flushSegments(out)
                        out.add(ALNUM[hi])
                        out.add(ALNUM[lo])
                        i += 2
                    }
                    if (i < count) {
                        // A trailing odd character takes 6 bits holding its table index directly,
                        // so "-" is 41.
                        val v = bits.read(6) ?: break
                        if (v >= ALNUM.size) break
                        out.add(ALNUM[v])
                    }
                }
                0b0001 -> { // Numeric
                    val countBits = if (version >= 27) 14 else if (version >= 10) 12 else 10
                    val count = bits.read(countBits) ?: break
                    var i = 0
                    while (i + 3 <= count) {
                        val v = bits.read(10) ?: return flushSegments(out)
                        // 3 digits, zero-padded
                        String.format(java.util.Locale.ROOT, "%03d", v).forEach { c -> out.add(c.code.toByte()) }
                        i += 3
                    }
                    val left = count - i
                    if (left == 2) {
                        // Two leftover digits use 7 bits and one leftover digit uses 4. A failed
                        // read adds nothing, and the next mode read then ends the walk.
                        val v = bits.read(7)
                        if (v != null) {
                            String.format(java.util.Locale.ROOT, "%02d", v).forEach { c -> out.add(c.code.toByte()) }
                        }
                    } else if (left == 1) {
                        val v = bits.read(4)
                        if (v != null) {
                            "$v".forEach { c -> out.add(c.code.toByte()) }
                        }
                    }
                }
                0b0111 -> { // ECI — 8-bit designator first byte: 0xxxxxxx → 1 byte total (no extra); 10xxxxxx → 2 (total); 11xxxxxx → 3. We only read the extra bytes.
                    val first = bits.read(8) ?: break
                    // This is the number of designator bytes after the first, taken from its top
                    // bits. The designator is only skipped and no charset is applied, so later
                    // byte segments are copied unchanged.
                    val extra = when {
                        (first and 0x80) == 0 -> 0
                        (first and 0xC0) == 0x80 -> 1
                        else -> 2
                    }
                    repeat(extra) { bits.read(8) }
                }
                else -> {
                    // Other modes (Structured Append, FNC1, Kanji, …) have layouts
                    // that can't be skipped generically — return the bytes
                    // collected so far.
                    return flushSegments(out)
                }
            }
        }
        return flushSegments(out)
    }

    /**
     * Empty output maps to null, so the caller treats the frame as holding no QR code and scanning
     * goes on.
     */
    private fun flushSegments(out: List<Byte>): ByteArray? =
        if (out.isEmpty()) null else out.toByteArray()

    private class QrBitReader(private val bytes: ByteArray) {
        private var bit = 0
        fun read(n: Int): Int? {
            // Returns null without moving the position when fewer than n bits remain, so a
            // truncated field ends the segment walk.
            if (bit + n > bytes.size * 8) return null
            var v = 0
            for (i in 0 until n) {
                // Bit index 11 lies in byte 11 ushr 3 = 1, at shift 7 − (11 and 7) = 4. Bits are
                // taken most significant first, so reading 4 bits from 0x41 gives 0b0100.
                val byte = bytes[bit ushr 3].toInt()
                val b = (byte ushr (7 - (bit and 7))) and 1
                v = (v shl 1) or b
                bit++
            }
            return v
        }
    }

    // Y-plane (Y8) luminance as a tightly-packed ByteArray (stride==width).
    // PlanarYUVLuminanceSource is given a data width of `width`, so the stored
    // row pitch must be exactly `width` — handle the rowStride>width /
    // pixelStride>1 case by copying row by row.
    private fun yPlaneLuminance(image: ImageProxy): ByteArray? {
        val plane = image.planes.getOrNull(0) ?: return null
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0) return null
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride

        // Fast path: rowStride == width && pixelStride == 1 → direct copy.
        if (rowStride == width && pixelStride == 1) {
            val out = ByteArray(width * height)
            // minOf guards against a buffer shorter than width·height, and any unfilled tail stays
            // zero.
            buffer.get(out, 0, minOf(out.size, buffer.remaining()))
            return out
        }

        // Strided copy: pull row-by-row, then compact rows and columns.
        val out = ByteArray(width * height)
        val rowBuf = ByteArray(rowStride)
        var dst = 0
        for (y in 0 until height) {
            // With width 1280 and rowStride 1344, each row starts 1344 bytes after the previous
            // one and only its first 1280 bytes are kept.
            val rowStart = y * rowStride
            // A row starting past the buffer ends the copy, and the rest of out stays zero.
            if (rowStart >= buffer.capacity()) break
            buffer.position(rowStart)
            val read = minOf(rowStride, buffer.remaining())
            buffer.get(rowBuf, 0, read)
            if (pixelStride == 1) {
                System.arraycopy(rowBuf, 0, out, dst, width)
            } else {
                var xSrc = 0
                var xDst = 0
                // With pixelStride 2, source bytes 0, 2, 4, … fill destination columns 0, 1, 2, …
                while (xDst < width && xSrc < read) {
                    out[dst + xDst] = rowBuf[xSrc]
                    xSrc += pixelStride
                    xDst += 1
                }
            }
            dst += width
        }
        return out
    }

    private fun onRawBytesScanned(rawBytes: ByteArray) {
        // A scan that lands after cancel, or after an error has already set the result, is
        // dropped.
        if (settled) return
        // Stops the camera for the rest of the grant, so no further scan is taken.
        unbindCamera()
        scanFrame.visibility = View.GONE
        showStatus("Устанавливаю защищённый канал…")
        spinner.visibility = View.VISIBLE

        scope.launch {
            // Looked up again because the active client may have gone since onCreate.
            val client = MatrixRustNative.activeClient()
            if (client == null) {
                finishWithError(ERR_NOT_LOGGED_IN, "no active client")
                return@launch
            }
            var qrData: QrCodeData? = null
            var handler: GrantLoginWithQrCodeHandler? = null
            try {
                // Parse the raw QR payload off the main thread.
                qrData = withContext(Dispatchers.IO) { QrCodeData.fromBytes(rawBytes) }
                handler = client.newGrantLoginWithQrCodeHandler()
                val h = handler
                // Run the grant on IO; progress arrives through GrantListener.
                withContext(Dispatchers.IO) {
                    h.scan(qrData, GrantListener())
                }
                Log.i(TAG, "grant done OK")
                // Reached only after scan returns. The Done update brings MainActivity forward but
                // does not set the result.
                finishWithOk()
            } catch (e: QrCodeDecodeException) {
                Log.w(TAG, "QrCodeData.fromBytes failed: ${e.message}")
                finishWithError(ERR_QR_INVALID, e.message ?: "invalid qr")
            } catch (e: HumanQrGrantLoginException) {
                Log.w(TAG, "grant failed: ${e.message}")
                finishWithError(ERR_GRANT_FAILED, e.message ?: "grant failed")
            } catch (e: CancellationException) {
                // Rethrown so that scope cancellation is not reported as GRANT_FAILED. The finally
                // block still releases handler and qrData.
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "grant unexpected error: ${e.message}")
                finishWithError(ERR_GRANT_FAILED, e.message ?: "grant failed")
            } finally {
                // Each destroy is guarded separately so a failure in one still lets the other run.
                // qrData stays null when parsing failed.
                try { handler?.destroy() } catch (ignored: Throwable) {}
                try { qrData?.destroy() } catch (ignored: Throwable) {}
            }
        }
    }

    /// Brings MainActivity back to the front once the grant is done.
    private fun bringAppToFront() {
        runOnUiThread {
            try {
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                        ),
                )
            } catch (t: Throwable) {
                Log.w(TAG, "bringAppToFront failed: ${t.message}")
            }
        }
    }

    /// Opens the verification link in a Custom Tab.
    private fun openVerificationUri(uri: String) {
        // A blank link ends the activity with GRANT_FAILED instead of launching an empty URI.
        if (uri.isBlank()) {
            finishWithError(ERR_GRANT_FAILED, "empty verification uri")
            return
        }
        runOnUiThread {
            try {
                CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(uri))
            } catch (t: Throwable) {
                // Fallback: hand it to any browser.
                try {
                    // The Custom Tab launch failed, so a plain ACTION_VIEW lets any installed
                    // browser open the link.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                } catch (t2: Throwable) {
                    Log.w(TAG, "openVerificationUri failed: ${t2.message}")
                    finishWithError(ERR_GRANT_FAILED, "нет браузера для подтверждения входа")
                }
            }
        }
    }

    private fun finishWithOk() {
        if (settled) return
        // Only the first of finishWithOk, finishWithError and cancel sets a result; later calls
        // return here.
        settled = true
        runOnUiThread {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun finishWithError(code: String, msg: String) {
        if (settled) return
        settled = true
        runOnUiThread {
            val data = Intent().apply {
                putExtra(EXTRA_ERROR_CODE, code)
                putExtra(EXTRA_ERROR_MSG, msg)
            }
            // The extras carry one of the ERR_* codes and a message for the caller.
            setResult(RESULT_ERROR, data)
            finish()
        }
    }

    private fun cancel() {
        if (settled) return
        settled = true
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onBackPressed() = cancel()

    // Maps grant progress updates onto the overlay; UI changes hop to the main
    // thread through the show* helpers.
    private inner class GrantListener : GrantQrLoginProgressListener {
        override fun onUpdate(progress: GrantQrLoginProgress) {
            // onUpdate may be called off the main thread. The show* helpers and runOnUiThread move
            // the UI work there.
            Log.i(TAG, "grant progress: ${progress::class.simpleName}")
            when (progress) {
                is GrantQrLoginProgress.Starting -> showStatus("Подключаюсь к компьютеру…")
                is GrantQrLoginProgress.EstablishingSecureChannel ->
                    showCheckCode(progress.checkCodeString)
                is GrantQrLoginProgress.WaitingForAuth -> {
                    showFinishing("Подтвердите вход (один тап)…")
                    // Cancel is no longer offered once the login is being confirmed.
                    runOnUiThread { cancelBtn?.visibility = View.GONE }
                    openVerificationUri(progress.verificationUri)
                }
                is GrantQrLoginProgress.SyncingSecrets -> showFinishing("Синхронизация…")
                is GrantQrLoginProgress.Done -> {
                    showFinishing("Готово")
                    bringAppToFront()
                }
                // Other progress states need no UI change.
                else -> {}
            }
        }
    }

    // ── Programmatic overlay (no AppCompat / Theme.Material3 dependency) ──
    private fun buildOverlay(): View {
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        // CameraX preview surface — fills the screen behind the overlay.
        previewView = PreviewView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        root.addView(previewView)

        // Scan-frame outline (240dp). Drawn above the preview, below overlay.
        scanFrame = View(this).apply {
            background = frameBorder()
        }
        root.addView(
            scanFrame,
            FrameLayout.LayoutParams(dp(240), dp(240), Gravity.CENTER).apply {
                topMargin = -dp(40)
            },
        )

        // Status label (top).
        statusLabel = TextView(this).apply {
            text = "Наведите камеру на QR-код на экране компьютера"
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            setShadowLayer(4f, 0f, 1f, Color.BLACK)
        }
        root.addView(
            statusLabel,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            ).apply {
                topMargin = dp(120)
                leftMargin = dp(32)
                rightMargin = dp(32)
            },
        )

        // Spinner (hidden until the scan completes).
        spinner = ProgressBar(this).apply {
            visibility = View.GONE
            indeterminateTintList = android.content.res.ColorStateList.valueOf(TEAL)
        }
        root.addView(
            spinner,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ).apply { topMargin = -dp(40) },
        )

        // Backdrop "check code" panel (hidden by default).
        checkCodePanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            background = panelBackground()
            setPadding(dp(20), dp(22), dp(20), dp(22))
        }
        checkCodePanel.addView(TextView(this).apply {
            text = "Введите этот код на компьютере:"
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        checkCodeLabel = TextView(this).apply {
            setTextColor(TEAL)
            textSize = 52f
            gravity = Gravity.CENTER
            typeface = Typeface.MONOSPACE
            setTypeface(typeface, Typeface.BOLD)
        }
        checkCodePanel.addView(
            checkCodeLabel,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) },
        )
        root.addView(
            checkCodePanel,
            FrameLayout.LayoutParams(
                dp(280),
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ).apply { topMargin = -dp(40) },
        )

        // Cancel button (bottom).
        cancelBtn = Button(this).apply {
            text = "Отмена"
            setTextColor(Color.WHITE)
            background = cancelBackground()
            setOnClickListener { cancel() }
        }
        root.addView(
            cancelBtn,
            FrameLayout.LayoutParams(
                dp(160),
                dp(48),
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ).apply { bottomMargin = dp(40) },
        )

        return root
    }

    private fun showStatus(text: String) = runOnUiThread {
        statusLabel.visibility = View.VISIBLE
        statusLabel.text = text
    }

    private fun showCheckCode(code: String) = runOnUiThread {
        spinner.visibility = View.GONE
        scanFrame.visibility = View.GONE
        statusLabel.visibility = View.GONE
        checkCodeLabel.text = code
        checkCodePanel.visibility = View.VISIBLE
    }

    private fun showFinishing(text: String) = runOnUiThread {
        checkCodePanel.visibility = View.GONE
        scanFrame.visibility = View.GONE
        statusLabel.visibility = View.VISIBLE
        statusLabel.text = text
        spinner.visibility = View.VISIBLE
    }

    /**
     * Truncates toward zero, so 240 dp at density 2.625 is 630 px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics,
        ).toInt()

    private fun frameBorder(): android.graphics.drawable.GradientDrawable =
        android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(dp(3), TEAL)
            cornerRadius = dp(16).toFloat()
        }

    private fun panelBackground(): android.graphics.drawable.GradientDrawable =
        android.graphics.drawable.GradientDrawable().apply {
            setColor(0xC7000000.toInt())
            cornerRadius = dp(18).toFloat()
        }

    private fun cancelBackground(): android.graphics.drawable.GradientDrawable =
        android.graphics.drawable.GradientDrawable().apply {
            setColor(0xCC0F766E.toInt())
            cornerRadius = dp(24).toFloat()
        }

    companion object {
        private const val REQ_CAMERA_PERM = 51713

        /// Logcat tag for the scanner.
        private const val TAG = "QrLoginScanner"

        /// Result code returned together with the error extras.
        val RESULT_ERROR = 2

        const val EXTRA_ERROR_CODE = "arcary_qr_error_code"
        const val EXTRA_ERROR_MSG = "arcary_qr_error_msg"
        const val ERR_NOT_LOGGED_IN = "NOT_LOGGED_IN"
        const val ERR_QR_INVALID = "QR_INVALID"
        const val ERR_GRANT_FAILED = "GRANT_FAILED"

        /// Accent colour for the scan frame, spinner and check code.
        private val TEAL = 0xFF0D9488.toInt()
        private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = FrameLayout.LayoutParams.WRAP_CONTENT

        // Character table of the QR alphanumeric mode.
        private val ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ \$%*+-./:".toByteArray(Charsets.US_ASCII)
    }
}
