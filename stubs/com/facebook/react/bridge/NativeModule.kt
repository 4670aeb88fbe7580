// Stand-in for React Native's bridge: the native modules a ReactPackage registers under their JS names.
package com.facebook.react.bridge

import android.app.Activity

interface NativeModule {
    fun getName(): String
    fun invalidate()
}

/** A module bound to the React instance's context. Unlike the runtime's own class, the context
 *  and the current activity are readable by other classes, which the app's tasks do. */
abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity

    override fun invalidate() {}
}
