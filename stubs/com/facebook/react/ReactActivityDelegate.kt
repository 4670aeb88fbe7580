// Stand-in for React Native's ReactActivityDelegate: it starts the application's React instance
// for the activity that hosts it and passes the activity's lifecycle,
// new intents and results to the instance's context.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext

open class ReactActivityDelegate(private val activity: Activity?, private val mainComponentName: String?) {
    protected var reactContext: ReactApplicationContext? = null
        private set

    open fun onCreate(savedInstanceState: Bundle?) {
        val host = (activity!!.application as ReactApplication).reactNativeHost
        reactContext = host.startReactInstance().also { it.onHostCreate(activity) }
    }

    open fun onResume() { reactContext?.onHostResume(activity!!) }
    open fun onPause() { reactContext?.onHostPause() }
    open fun onDestroy() { reactContext?.onHostDestroy(activity!!) }

    open fun onNewIntent(intent: Intent): Boolean {
        val context = reactContext ?: return false
        context.onNewIntent(intent)
        return true
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        reactContext?.onActivityResult(activity!!, requestCode, resultCode, data)
    }
}
