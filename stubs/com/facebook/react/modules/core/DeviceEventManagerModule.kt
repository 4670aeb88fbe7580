// Stand-in for React Native's DeviceEventManagerModule: the JS module events are emitted through.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
