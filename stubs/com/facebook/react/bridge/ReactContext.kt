// Stand-in for React Native's bridge (ReactContext / ReactApplicationContext): the React instance's
// context. It holds the native modules, the current activity and its lifecycle state, passes the
// activity's events to the registered listeners, and delivers emitted events to the listeners the JS
// side registered. No JS engine runs here: the JS side is whoever calls the modules.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
    private val activityListeners = CopyOnWriteArrayList<ActivityEventListener>()
    private val lifecycleListeners = CopyOnWriteArrayList<LifecycleEventListener>()
    private val jsEventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()
    private val modules = LinkedHashMap<String, NativeModule>()

    @Volatile
    var currentActivity: Activity? = null
        private set

    @Volatile
    var lifecycleState: LifecycleState = LifecycleState.BEFORE_CREATE
        private set

    val nativeModules: Collection<NativeModule>
        get() = modules.values

    fun getNativeModule(name: String): NativeModule? = modules[name]

    fun registerNativeModule(module: NativeModule) {
        modules[module.getName()] = module
    }

    fun addActivityEventListener(listener: ActivityEventListener) { activityListeners.add(listener) }
    fun removeActivityEventListener(listener: ActivityEventListener) { activityListeners.remove(listener) }
    fun addLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.add(listener) }
    fun removeLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.remove(listener) }

    /** The JS side's `DeviceEventEmitter.addListener`: receives every emitted event. */
    fun addJSEventListener(listener: (String, Any?) -> Unit) { jsEventListeners.add(listener) }

    @Suppress("UNCHECKED_CAST")
    fun <T> getJSModule(type: Class<T>): T {
        check(type == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) { "no JS module $type" }
        return DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
            jsEventListeners.forEach { it(name, data) }
        } as T
    }

    fun onHostCreate(activity: Activity) {
        currentActivity = activity
        lifecycleState = LifecycleState.BEFORE_RESUME
    }

    fun onHostResume(activity: Activity) {
        currentActivity = activity
        lifecycleState = LifecycleState.RESUMED
        lifecycleListeners.forEach { it.onHostResume() }
    }

    fun onHostPause() {
        lifecycleState = LifecycleState.BEFORE_RESUME
        lifecycleListeners.forEach { it.onHostPause() }
    }

    fun onHostDestroy(activity: Activity) {
        if (currentActivity !== activity) return
        lifecycleState = LifecycleState.BEFORE_CREATE
        lifecycleListeners.forEach { it.onHostDestroy() }
        currentActivity = null
    }

    /** The instance is gone: its listeners hear nothing more. */
    fun destroyInstance() {
        activityListeners.clear()
        lifecycleListeners.clear()
        jsEventListeners.clear()
        currentActivity = null
    }

    fun onNewIntent(intent: Intent) {
        activityListeners.forEach { it.onNewIntent(intent) }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        activityListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }
}

class ReactApplicationContext(context: Context) : ReactContext(context)
