package online.meldafen.call

import android.content.Context

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The JS-facing module of the Matrix features. Its companion holds the process-wide state, since the
 * package creates new module instances for each React instance.
 */
class MatrixRustNative(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "MatrixRustNative"

    /** The application context, set when the module is created; the file and media jobs read it. */
    @Volatile
    var appContext: Context? = null
  }

  init {
    appContext = reactContext.applicationContext
  }

  override fun getName() = TAG
}
