// Stand-in for React Native's bridge: the listener interfaces a ReactContext calls with the host
// activity's lifecycle, new intents and activity results.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface ActivityEventListener {
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?)
    fun onNewIntent(intent: Intent?)
}

interface LifecycleEventListener {
    fun onHostResume()
    fun onHostPause()
    fun onHostDestroy()
}
