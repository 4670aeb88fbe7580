// Stand-in for React Native's ReactApplication / ReactNativeHost: the application's React instance.
// Starting it creates one ReactApplicationContext and the native modules of the host's packages, as
// the runtime does; no JS bundle is loaded. clear() destroys it and invalidates its modules.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(private val application: Application) {
    @Volatile
    var currentReactContext: ReactApplicationContext? = null
        private set

    protected abstract fun getPackages(): List<ReactPackage>

    @Synchronized
    fun startReactInstance(): ReactApplicationContext {
        currentReactContext?.let { return it }
        val context = ReactApplicationContext(application)
        getPackages().forEach { pkg ->
            pkg.createNativeModules(context).forEach(context::registerNativeModule)
        }
        currentReactContext = context
        return context
    }

    /** Destroys the React instance, as React Native's `clear()`: each native module is invalidated. */
    @Synchronized
    fun clear() {
        val context = currentReactContext ?: return
        currentReactContext = null
        context.nativeModules.forEach { it.invalidate() }
        context.destroyInstance()
    }
}
