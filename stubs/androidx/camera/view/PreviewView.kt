// Stand-in for CameraX's camera-view (androidx.camera.view.PreviewView): a view that shows the frames
// of the preview it is the surface of, scaled to fill the view and centred (cropping the overflow).
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    @Volatile
    private var frame: Bitmap? = null

    val surfaceProvider = Preview.SurfaceProvider { image ->
        if (image !== frame) {
            frame = image
            postInvalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val f = frame ?: return
        val scale = maxOf(width.toFloat() / f.width, height.toFloat() / f.height)
        val w = f.width * scale
        val h = f.height * scale
        canvas.drawBitmap(f, null, RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null)
    }
}
