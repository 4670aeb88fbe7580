// Stand-in for CameraX's camera-lifecycle (androidx.camera.lifecycle.ProcessCameraProvider): the
// device's camera, bound with use cases to a lifecycle owner. It has no sensor: it sees the image a run
// or test puts in [ProcessCameraProvider.sourceImage], and while use cases are bound and their owner is
// started it sends that image to them as a frame about 30 times a second, from its own thread.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val bound = CopyOnWriteArrayList<Pair<LifecycleOwner, UseCase>>()
    private var frames: ScheduledFuture<*>? = null

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        synchronized(this) {
            useCases.forEach { bound.add(lifecycleOwner to it) }
            if (frames == null) frames = camera.scheduleAtFixedRate(::captureFrame, 0, FRAME_MS, TimeUnit.MILLISECONDS)
        }
    }

    fun unbindAll() {
        synchronized(this) {
            bound.clear()
            frames?.cancel(false)
            frames = null
        }
    }

    private fun captureFrame() {
        val image = sourceImage ?: return
        for ((owner, useCase) in bound) {
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) useCase.onFrame(image)
        }
    }

    companion object {
        private const val FRAME_MS = 33L

        /** What the camera sees; null shows nothing. */
        @Volatile
        @JvmStatic
        var sourceImage: Bitmap? = null

        private val instance by lazy { ProcessCameraProvider() }
        private val camera = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "camera-stand-in").apply { isDaemon = true } }

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
