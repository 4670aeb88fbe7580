// Stand-in for CameraX's camera-core (androidx.camera.core): the use cases a camera is bound with
// (Preview, ImageAnalysis), the camera selector and the frames an analyzer gets (ImageProxy). There is no
// camera hardware here: the frames come from the image a run or test supplies as the camera's view
// (ProcessCameraProvider.sourceImage). An analyzer gets each frame's Y (luminance) plane, converted from
// the image's pixels with the BT.601 video-range weights a camera's YUV output uses; a preview gets the
// image itself.
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** Something a camera is bound with; it receives the camera's frames while bound. */
abstract class UseCase internal constructor() {
    internal abstract fun onFrame(image: Bitmap)
}

class Preview private constructor() : UseCase() {
    /** Where the preview shows the camera's frames. */
    fun interface SurfaceProvider {
        fun showFrame(image: Bitmap)
    }

    @Volatile
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    override fun onFrame(image: Bitmap) {
        surfaceProvider?.showFrame(image)
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var target: Pair<Executor, Analyzer>? = null
    /** True while the analyzer holds a frame it has not closed yet. */
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    override fun onFrame(image: Bitmap) {
        val (executor, analyzer) = target ?: return
        // Keep-only-latest: a frame arriving while the analyzer still holds the previous one is dropped.
        if (!busy.compareAndSet(false, true)) return
        val w = image.width
        val h = image.height
        val argb = IntArray(w * h)
        image.getPixels(argb, 0, w, 0, 0, w, h)
        val y = ByteArray(w * h) { i ->
            val c = argb[i]
            (((66 * (c shr 16 and 0xff) + 129 * (c shr 8 and 0xff) + 25 * (c and 0xff) + 128) shr 8) + 16).toByte()
        }
        val proxy = ImageProxy(w, h, arrayOf(ImageProxy.PlaneProxy(ByteBuffer.wrap(y), w, 1))) { busy.set(false) }
        try {
            executor.execute { analyzer.analyze(proxy) }
        } catch (e: RejectedExecutionException) {
            busy.set(false)
        }
    }

    class Builder {
        /** Keep-only-latest is the only strategy the stand-in camera has. */
        fun setBackpressureStrategy(strategy: Int): Builder = this

        /** The stand-in camera has one resolution, its source image's; frames come at that size. */
        fun setTargetResolution(resolution: Size): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

/** One camera frame as the analyzer gets it; the camera sends no further frame until it is closed. */
class ImageProxy internal constructor(
    val width: Int,
    val height: Int,
    val planes: Array<PlaneProxy>,
    private val onClose: () -> Unit,
) {
    class PlaneProxy internal constructor(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)

    fun close() = onClose()
}
