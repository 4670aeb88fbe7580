/*
 * Lets React Native JS set and read the persisted background-sync switch. Each method delegates to
 * ArcaryForegroundService's companion and answers through a Promise.
 */
package online.meldafen.call

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * JS-переключатель фоновой синхронизации ([ArcaryForegroundService]).
 */
class ForegroundSyncModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ForegroundSyncNative"

  /** Turns the service on or off; resolves whether it is on afterwards. */
  @ReactMethod
  fun setEnabled(enabled: Boolean, promise: Promise) {
    try {
      ArcaryForegroundService.setEnabled(reactApplicationContext, enabled)
      // Reads the switch back from preferences instead of echoing the argument.
      promise.resolve(ArcaryForegroundService.isEnabled(reactApplicationContext))
    } catch (t: Throwable) {
      // Any throwable from persisting or starting or stopping the service becomes a rejection, so
      // the promise always settles.
      promise.reject("foreground_sync_failed", t)
    }
  }

  @ReactMethod
  fun isEnabled(promise: Promise) {
    promise.resolve(ArcaryForegroundService.isEnabled(reactApplicationContext))
  }
}
