package online.meldafen.call

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.common.LifecycleState

import java.io.File
import java.io.IOException
import java.util.UUID

/** How long the last staged bucket stays leased to its viewer, kept from cleanupPreviewCopies. */
private const val PREVIEW_LEASE_MS = 60 * 60 * 1000L

/**
 * Copies [src] into a fresh bucket `cache/workmsg-preview/<uuid>/` (the FileProvider's path) under
 * [displayName] made safe, and leases that bucket.
 */
internal fun MatrixRustNative.stageForPreview(ctx: Context, src: File, displayName: String): File =
  synchronized(MatrixRustNative.previewStageLock) {
    val bucket = File(File(ctx.cacheDir, "workmsg-preview"), UUID.randomUUID().toString())
    if (!bucket.mkdirs()) throw IOException("could not create ${bucket.path}")
    val staged = File(bucket, previewFileName(displayName, src.name))
    try {
      src.copyTo(staged)
    } catch (t: Throwable) {
      deleteWithoutFollowingLinks(bucket)
      throw t
    }
    MatrixRustNative.previewPriorLease = MatrixRustNative.previewLeasedBucket to MatrixRustNative.previewLeaseUntil
    MatrixRustNative.previewLeasedBucket = bucket
    MatrixRustNative.previewLeaseUntil = System.currentTimeMillis() + PREVIEW_LEASE_MS
    staged
  }

/** Sharing stages the copy as a preview does: under the FileProvider's path, leased. */
internal fun MatrixRustNative.stageForShare(ctx: Context, src: File, displayName: String): File =
  stageForPreview(ctx, src, displayName)

/** Deletes the bucket of a staged copy; its lease goes back to the bucket that held it before. */
internal fun MatrixRustNative.forgetPreviewBucket(staged: File) {
  val bucket = staged.parentFile ?: return
  synchronized(MatrixRustNative.previewStageLock) {
    if (MatrixRustNative.previewLeasedBucket == bucket) {
      MatrixRustNative.previewLeasedBucket = MatrixRustNative.previewPriorLease.first
      MatrixRustNative.previewLeaseUntil = MatrixRustNative.previewPriorLease.second
    }
    deleteWithoutFollowingLinks(bucket)
  }
}

/** The leased bucket while its lease runs at [nowMs], else null. Call with previewStageLock held. */
internal fun MatrixRustNative.leasedPreviewBucketLocked(nowMs: Long): File? =
  MatrixRustNative.previewLeasedBucket?.takeIf { nowMs < MatrixRustNative.previewLeaseUntil }

/** MIME type from the file name's extension; application/octet-stream when it is unknown. */
internal fun MatrixRustNative.previewMimeFor(fileName: String): String =
  MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
    ?: "application/octet-stream"

/**
 * Opens the staged [file] through the FileProvider with an ACTION_VIEW choice of apps; the choice
 * settles [promise]. Needs the app on screen, as sharing does.
 */
internal fun MatrixRustNative.openInSystemViewer(ctx: Context, file: File, promise: Promise) {
  val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.previewprovider", file)
  val intent = Intent(Intent.ACTION_VIEW).apply {
    setDataAndType(uri, previewMimeFor(file.name))
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }
  UiThreadUtil.runOnUiThread {
    val activity = currentActivity
    if (activity == null || reactApplicationContext.lifecycleState != LifecycleState.RESUMED) {
      Log.w("MatrixRustNative", "previewDocument: приложение не на экране")
      forgetPreviewBucket(file)
      promise.reject("MATRIX_RUST_PREVIEW_NO_ACTIVITY", "Приложение было свёрнуто — повторите")
      return@runOnUiThread
    }
    try {
      startViewerChoice(ctx, activity, intent, file, promise, "Открыть с помощью")
    } catch (t: Throwable) {
      Log.w("MatrixRustNative", "previewDocument failed: ${errDetail(t)}")
      forgetPreviewBucket(file)
      promise.reject("MATRIX_RUST_PREVIEW_FAILED", "Не удалось открыть файл: ${errDetail(t)}", t)
    }
  }
}

/**
 * Starts the system's choice of apps for [intent] under [title], without the app's own activities
 * (it takes VIEW and SEND of any file itself), and resolves [promise] with `{ ok: true }` once the
 * choice is on screen. Throws when it cannot be started.
 */
internal fun MatrixRustNative.startViewerChoice(
  ctx: Context,
  activity: Activity,
  intent: Intent,
  staged: File,
  promise: Promise,
  title: String,
) {
  val own = ctx.packageManager.queryIntentActivities(intent, 0)
    .filter { it.activityInfo.packageName == ctx.packageName }
    .map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
  val chooser = Intent.createChooser(intent, title)
    .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, own.toTypedArray())
  activity.startActivity(chooser)
  Log.i("MatrixRustNative", "$title: ${staged.name} type=${intent.type}")
  promise.resolve(Arguments.createMap().apply { putBoolean("ok", true) })
}
