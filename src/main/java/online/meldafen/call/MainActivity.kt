package online.meldafen.call

import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Registers the splash screen, then starts the activity without restoring saved state,
   * and applies the incoming-call window settings if needed.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate so the splash screen is attached before the first frame is
    // drawn.
    SplashScreenManager.registerOnActivity(this)
    // Passing null drops any saved instance state, so a recreated activity starts fresh instead of
    // restoring views that React does not persist.
    super.onCreate(null)
    IncomingCallWindow.applyIfNeeded(this)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  /**
   * On Android 11 (API 30) and below, move the task to the back instead of finishing the root activity;
   * on newer versions use the default behavior.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) returns false when this activity is not the task root; only then
      // fall back to the default handling.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }

  /**
   * Keeps the new intent as the current one and re-applies the incoming-call window settings.
   */
  override fun onNewIntent(intent: Intent) {
    // Set before re-applying the window settings, so getIntent() returns this intent from here on.
    setIntent(intent)
    IncomingCallWindow.applyIfNeeded(this)
    super.onNewIntent(intent)
  }
}
