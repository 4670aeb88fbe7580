// Stand-in for Expo's ReactActivityDelegateWrapper: forwards the activity's calls to the wrapped
// React Native delegate (Expo's own lifecycle listeners are not part of this app).
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
    override fun onResume() = delegate.onResume()
    override fun onPause() = delegate.onPause()
    override fun onDestroy() = delegate.onDestroy()
    override fun onNewIntent(intent: Intent) = delegate.onNewIntent(intent)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        delegate.onActivityResult(requestCode, resultCode, data)
}
