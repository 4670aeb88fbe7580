package online.meldafen.call

import android.content.Context

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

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

    // --- media and files ---
    /** Guards preview staging and the leased bucket below. */
    val previewStageLock = Any()
    /** The preview bucket last staged for a viewer, kept from cleanup while its lease runs. */
    internal var previewLeasedBucket: File? = null
    internal var previewLeaseUntil = 0L
  }

  init {
    appContext = reactContext.applicationContext
  }

  override fun getName() = TAG

  // --- media and files ---
  /** Runs the jobs off the bridge thread; one failed job does not cancel the others. */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  @ReactMethod
  fun compressImage(inputPath: String, maxDimension: Double, quality: Double, promise: Promise) {
    scope.launch { compressImage(inputPath, promise, maxDimension, quality) }
  }

  @ReactMethod
  fun normalizeImageForSend(inputPath: String, promise: Promise) {
    scope.launch { normalizeImageForSend(promise, inputPath) }
  }

  @ReactMethod
  fun purgeStaleSendCopies(beforeMs: Double, promise: Promise) {
    scope.launch { online.meldafen.call.purgeStaleSendCopies(beforeMs, promise) }
  }

  @ReactMethod
  fun clearMediaCache(promise: Promise) {
    scope.launch { clearMediaCache(System.currentTimeMillis(), promise) }
  }

  @ReactMethod
  fun downloadFileToCache(urlString: String, fileName: String?, authHeader: String, promise: Promise) {
    scope.launch { downloadFileToCacheBody(promise, urlString, fileName, authHeader) }
  }

  @ReactMethod
  fun previewDocument(path: String, displayName: String, promise: Promise) {
    scope.launch { PreviewDocumentTask(promise, path, this@MatrixRustNative, displayName).run() }
  }

  @ReactMethod
  fun previewDocuments(paths: ReadableArray, startIndex: Double, promise: Promise) {
    scope.launch { PreviewDocumentsTask(promise, paths, startIndex, this@MatrixRustNative).run() }
  }

  @ReactMethod
  fun shareDocument(path: String, displayName: String, promise: Promise) {
    scope.launch { ShareDocumentTask(promise, path, this@MatrixRustNative, displayName).run() }
  }

  @ReactMethod
  fun cleanupPreviewCopies(promise: Promise) {
    scope.launch { cleanupPreviewCopies(promise, this@MatrixRustNative) }
  }
}
