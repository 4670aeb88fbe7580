/*
 * A React Native native module that pushes named events with map payloads from Kotlin to
 * JavaScript through the device event emitter. Creating an instance stores it in a volatile
 * static, so other native code can reach it through getShared and call the notify methods. Each
 * notify method builds a WritableMap from its arguments, or takes one the caller built, and hands
 * it to emit, which drops the event and logs a warning if delivery throws. Until the module has
 * been constructed, getShared returns null and nothing can be sent.
 */
package online.meldafen.call

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * RN 事件桥：通过 [DeviceEventManagerModule.RCTDeviceEventEmitter] 向 JS 发送原生事件。
 *
 * 事件名示例：
 *   `tokensSaved` → body = { accessToken: String, refreshToken?: String,
 *                            userId: String, deviceId: String }
 */
class MatrixRustEvents(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "MatrixRustNative"

    @Volatile
    internal var shared: MatrixRustEvents? = null

    fun getShared(): MatrixRustEvents? = shared
  }

  init {
    // A later instance overwrites an earlier one, so notifications always go through the newest
    // module's React context.
    shared = this
  }

  override fun getName() = "MatrixRustEvents"

  /**
   * 发事件给 JS。[ReactApplicationContext.getJSModule] 抛错时（如 React 尚未就绪）只记日志并跳过。
   */
  private fun emit(name: String, body: WritableMap) {
    // Catching Throwable keeps a failed delivery from propagating to the native caller; the event
    // is lost, not queued or retried.
    try {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(name, body)
    } catch (e: Throwable) {
      Log.w(TAG, "emit($name) skipped: ${e.message}")
    }
  }

  /**
   * 通知 JS 层 token 已保存。
   */
  fun notifyTokensSaved(
    accessToken: String,
    refreshToken: String?,
    userId: String,
    deviceId: String,
  ) {
    val params = Arguments.createMap().apply {
      putString("accessToken", accessToken)
      // When refreshToken is null the key is left out entirely, so the JS payload has no
      // refreshToken field rather than a null one.
      if (refreshToken != null) putString("refreshToken", refreshToken)
      putString("userId", userId)
      putString("deviceId", deviceId)
    }
    emit("tokensSaved", params)
  }

  /**
   * 通知 JS 房间数据已变化。
   */
  fun notifyRoomChanged(roomId: String) {
    val params = Arguments.createMap().apply {
      putString("roomId", roomId)
    }
    emit("roomChanged", params)
  }

  /**
   * 通知 JS 房间时间线重新同步失败。
   */
  fun notifyTimelineResyncFailed(roomId: String) {
    val params = Arguments.createMap().apply {
      putString("roomId", roomId)
    }
    emit("timelineResyncFailed", params)
  }

  /**
   * 上报房间通话状态，body 由调用方构造。
   */
  fun notifyRoomCallState(body: WritableMap) {
    emit("roomCallStateChanged", body)
  }

  /** 上报房间内正在输入的用户列表 */
  fun notifyTypingChanged(
    roomId: String,
    userIds: List<String>,
    seq: Long,
    dropped: Boolean,
  ) {
    val params = Arguments.createMap().apply {
      putString("roomId", roomId)
      val arr = Arguments.createArray()
      for (uid in userIds) {
        arr.pushString(uid)
      }
      putArray("userIds", arr)
      // WritableMap has no long type, so seq is sent as a Double, which is exact only up to 2^53.
      putDouble("seq", seq.toDouble())
      putBoolean("dropped", dropped)
    }
    emit("typingChanged", params)
  }

  /** 上报发送队列变化，body 由调用方构造 */
  fun notifySendQueueChanged(body: WritableMap) {
    emit("sendQueueChanged", body)
  }

  /** 上报网络恢复事件 */
  fun notifyNetRecovery(name: String) {
    val params = Arguments.createMap().apply {
      putString("name", name)
    }
    emit("netRecovery", params)
  }

  /**
   * 上报发送状态，供 JS 通过 `sendStatus` 订阅。
   */
  fun notifySendStatus(kind: String, roomId: String, phase: String, detail: String?, bytes: Long) {
    val params = Arguments.createMap().apply {
      putString("kind", kind)
      putString("roomId", roomId)
      putString("phase", phase)
      if (detail != null) putString("detail", detail)
      // Sent as a Double for the same reason as seq, so byte counts above 2^53 are rounded.
      putDouble("bytes", bytes.toDouble())
    }
    emit("sendStatus", params)
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // no-op, required for NativeEventEmitter
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    // no-op, required for NativeEventEmitter
  }
}
