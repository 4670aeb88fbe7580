// Stand-in for Expo's splash screen: the app's splash is drawn by the JS side, which does not run
// here, so registering an activity keeps nothing on screen.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
    fun registerOnActivity(activity: Activity) {}
}
