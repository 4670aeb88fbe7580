package online.meldafen.call

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import org.robolectric.shadows.ShadowLooper

/** The JS side's promise: records how a native method settled it. */
class JsPromise : Promise {
    @Volatile var settled = false
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) = settle(value, null, null)
    override fun reject(code: String, message: String?) = settle(null, code, message)
    override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)

    private fun settle(value: Any?, code: String?, message: String?) {
        check(!settled) { "promise settled twice" }
        this.value = value
        this.code = code
        this.message = message
        settled = true
    }

    /** Runs the main looper until the promise settles (native work may finish on other threads). */
    fun await(timeoutMs: Long = 20_000): JsPromise {
        val end = System.currentTimeMillis() + timeoutMs
        while (!settled) {
            ShadowLooper.idleMainLooper()
            check(System.currentTimeMillis() < end) { "promise not settled in $timeoutMs ms" }
            Thread.sleep(5)
        }
        return this
    }

    /** The resolved map's entries; a rejection fails with its code and message. */
    fun map() = (value as? ReadableMap ?: error("$code $message")).toHashMap()
}
