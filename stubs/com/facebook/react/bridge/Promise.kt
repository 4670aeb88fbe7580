// Stand-in for React Native's bridge (com.facebook.react.bridge.Promise): the JS side supplies the
// implementation that receives a native method's result.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, throwable: Throwable?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}
