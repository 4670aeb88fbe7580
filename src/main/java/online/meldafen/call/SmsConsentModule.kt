package online.meldafen.call

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log

import androidx.core.content.IntentCompat

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Обёртка над **SMS User Consent API** (`SmsRetriever.startSmsUserConsent`).
 *
 * Контракт:
 * - `startListening()` — регистрирует BroadcastReceiver на
 *   `com.google.android.gms.auth.api.phone.SMS_RETRIEVED` и зовёт
 *   `SmsRetriever.getClient(...).startSmsUserConsent(null)`. Промис резолвится, как
 *   только система приняла запрос (НЕ когда SMS пришёл — тот приходит событием
 *   `smsRetrieved` позже). Резолв `true` = listener повешен, `false` = приём SMS
 *   недоступен на устройстве — фронт показывает обычный ввод.
 * - При `RESULT_OK` после consent-диалога — шлёт событие RN `smsRetrieved` с полным текстом
 *   SMS в `message`.
 * - При отказе пользователя / таймауте — шлёт `smsDenied` / `smsTimeout`.
 * - `stopListening()` — снимает receiver.
 */
class SmsConsentModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * JS looks the module up under this name, so renaming it breaks the NativeModules lookup on
     * the JS side.
     */
    override fun getName(): String = "SmsConsentNative"

    companion object {
        private const val TAG = "SmsConsentModule"

        /** requestCode для `startActivityForResult(consentIntent)`. */
        private const val REQ_CONSENT = 41764
    }

    /** Активный бродкаст-приёмник; null — сейчас не слушаем. */
    private var receiver: BroadcastReceiver? = null

    init {
        // Результат consent-Intent'а приходит НЕ в бродкаст, а в
        // onActivityResult хост-Activity — берём его через ActivityEventListener.
        reactContext.addActivityEventListener(this)
    }

    @ReactMethod
    fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) {
        // Заглушка для контракта NativeEventEmitter.
    }

    /**
     * Required by NativeEventEmitter together with addListener; events are emitted whether or not
     * JS has subscribers.
     */
    @ReactMethod
    fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) {}

    override fun invalidate() {
        // При уничтожении модуля снимаем приёмник и слушатель Activity.
        unregister()
        // Without this the application context keeps this module in its listener list and keeps
        // delivering activity results to it.
        reactApplicationContext.removeActivityEventListener(this)
        super.invalidate()
    }

    /**
     * Запускает User Consent listener. Резолвит `true`, если запрос принят системой;
     * `false` — GMS недоступен или запрос не удался.
     */
    @ReactMethod
    fun startListening(promise: Promise) {
        try {
            // Без GMS интент `com.google.android.gms.auth.api.phone.SMS_RETRIEVED`
            // никто не шлёт — молча возвращаем false, фронт откатывается к ручному вводу.
            if (!isGmsAvailable()) {
                Log.i(TAG, "startListening: GMS недоступен — SMS-autofill выключен, fallback на ручной ввод")
                promise.resolve(false)
                return
            }
            // Drops the receiver from any earlier call, so repeated startListening calls never
            // leave two receivers registered with the older one unreachable.
            unregister()

            val ctx = reactApplicationContext
            val newReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    onSmsRetrieved(intent)
                }
            }
            // With SmsRetriever.SEND_PERMISSION below, only broadcasts from senders holding that
            // permission reach this receiver.
            val filter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
            // API ≥ 33: registerReceiver требует флаг экспорта; intent идёт от GMS → EXPORTED.
            // <33: вариант без флагов.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(
                        newReceiver,
                        filter,
                        SmsRetriever.SEND_PERMISSION,
                        null,
                        Context.RECEIVER_EXPORTED
                )
            } else {
                // Below API 33 the four-argument overload without export flags is used.
                @Suppress("DEPRECATION")
                ctx.registerReceiver(newReceiver, filter, SmsRetriever.SEND_PERMISSION, null)
            }
            // Stored only after registration succeeded; if registerReceiver throws, the field is
            // still null and unregister() in the catch has nothing to remove.
            receiver = newReceiver

            // Success only means the request was accepted; the SMS itself arrives later through
            // the receiver.
            SmsRetriever.getClient(ctx).startSmsUserConsent(null)
                    .addOnSuccessListener { promise.resolve(true) }
                    .addOnFailureListener { e ->
                        Log.w(TAG, "startSmsUserConsent failed: ${e.message}")
                        // A failed request removes the receiver and resolves false, so JS falls
                        // back to manual input just as when GMS is missing.
                        unregister()
                        promise.resolve(false)
                    }
        } catch (e: Throwable) {
            Log.w(TAG, "startListening failed: ${e.message}")
            unregister()
            // Unlike the async failure path, a synchronous throw rejects the promise instead of
            // resolving false.
            promise.reject("sms_consent_start_failed", e)
        }
    }

    /** Идемпотентно снимает активный receiver. */
    @ReactMethod
    fun stopListening(promise: Promise) {
        try {
            unregister()
            promise.resolve(true)
        } catch (e: Throwable) {
            Log.w(TAG, "stopListening failed: ${e.message}")
            // The caller always gets true; stopping is never reported as a failure.
            promise.resolve(true)
        }
    }

    // region ActivityEventListener

    override fun onActivityResult(
            activity: Activity?,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        // Other modules receive results through the same host Activity, so results for other
        // request codes are ignored here.
        if (requestCode != REQ_CONSENT) return

        if (resultCode == Activity.RESULT_OK) {
            val message = data?.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")
            // An empty message emits no event at all, so JS hears neither smsRetrieved nor
            // smsDenied for this flow.
            if (message.isNullOrEmpty()) {
                // Пользователь подтвердил, но текст SMS пуст — только логируем.
                Log.w(TAG, "onActivityResult RESULT_OK, но EXTRA_SMS_MESSAGE пуст")
            } else {
                val payload: WritableMap = Arguments.createMap().apply {
                    putString("message", message)
                }
                emit("smsRetrieved", payload)
            }
        } else {
            // Любой другой результат — пользователь не дал согласия.
            val payload: WritableMap = Arguments.createMap()
            emit("smsDenied", payload)
        }
        // Each consent flow is one-shot: after any result the receiver is gone, and startListening
        // must be called again for the next SMS.
        unregister()
    }

    /**
     * Nothing to do here; consent results arrive only through onActivityResult.
     */
    override fun onNewIntent(intent: Intent?) {}

    // endregion

    private fun onSmsRetrieved(intent: Intent?) {
        try {
            if (intent?.action != "com.google.android.gms.auth.api.phone.SMS_RETRIEVED") return
            val extras = intent.extras ?: return
            // Сначала типобезопасно через AndroidX `IntentCompat`, затем fallback
            // на нетипизированный extra из Bundle.
            val pickedUpStatus = IntentCompat.getParcelableExtra(
                    intent,
                    "com.google.android.gms.auth.api.phone.EXTRA_STATUS",
                    Status::class.java
            ) ?: (extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS") as? Status) ?: return
            when (pickedUpStatus.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Регистрацию приёмника НЕ снимаем по SUCCESS — ждём результат consent-Intent'а
                    // в onActivityResult.
                    val consentIntent = IntentCompat.getParcelableExtra(
                            intent,
                            "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT",
                            Intent::class.java
                    )
                    val activity = currentActivity
                    // With no consent Intent or no current Activity the dialog cannot be shown;
                    // the listener is removed and JS receives no event.
                    if (consentIntent != null && activity != null) {
                        try {
                            activity.startActivityForResult(consentIntent, REQ_CONSENT)
                        } catch (e: Throwable) {
                            Log.w(TAG, "startActivityForResult(consent) failed: ${e.message}")
                            unregister()
                        }
                    } else {
                        Log.w(TAG, "SUCCESS, но нет consent-Intent'а/Activity — снимаем слушатель")
                        unregister()
                    }
                }
                // TIMEOUT is the only path that emits smsTimeout; the receiver is removed first,
                // so nothing from this round is still registered when JS reacts.
                CommonStatusCodes.TIMEOUT -> {
                    Log.i(TAG, "SMS User Consent timeout — снимаем слушатель")
                    unregister()
                    emit("smsTimeout", Arguments.createMap())
                }
                else -> {
                    // Any other status code removes the listener without telling JS.
                    Log.w(TAG, "SMS_RETRIEVED неожиданный statusCode=${pickedUpStatus.statusCode}")
                    unregister()
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "onSmsRetrieved failed: ${e.message}")
            unregister()
        }
    }

    private fun unregister() {
        // Returns at once when not listening, so repeated calls from several paths do nothing.
        val existing = receiver ?: return
        // The field is cleared before unregisterReceiver, so even if that call throws, the module
        // is left in the not-listening state.
        receiver = null
        try {
            // Receiver мог быть уже снят — ошибку только логируем.
            reactApplicationContext.unregisterReceiver(existing)
        } catch (e: Throwable) {
            Log.w(TAG, "unregisterReceiver skipped: ${e.message}")
        }
    }

    private fun emit(eventName: String, payload: WritableMap) {
        try {
            // getJSModule can throw once the JS context is torn down.
            reactApplicationContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(eventName, payload)
        } catch (e: Throwable) {
            // JS-контекст может быть уже недоступен — событие некритично.
            Log.w(TAG, "emit($eventName) skipped: ${e.message}")
        }
    }

    /**
     * Проверка доступности GMS через reflection `GoogleApiAvailability`: на прошивках
     * без Play Services вызов падает, и мы возвращаем false.
     */
    private fun isGmsAvailable(): Boolean = try {
        // Reflection is used because the class may be absent at runtime; a missing class throws
        // and ends in false.
        val apiClass = Class.forName("com.google.android.gms.common.GoogleApiAvailability")
        val instance = apiClass.getMethod("getInstance").invoke(null)
        val result = apiClass
                .getMethod("isGooglePlayServicesAvailable", android.content.Context::class.java)
                .invoke(instance, reactApplicationContext) as Int
        // Any code other than SUCCESS, such as a required update, counts as unavailable.
        result == com.google.android.gms.common.ConnectionResult.SUCCESS
    } catch (e: Throwable) {
        // Любое исключение ⇒ GMS считаем недоступным.
        Log.i(TAG, "isGmsAvailable: GMS недоступен (${e.message})")
        false
    }
}
