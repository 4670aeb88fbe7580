/*
 * Registers nine native modules with React Native, each built from the ReactApplicationContext
 * passed in.
 */
package online.meldafen.call

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MatrixRustPackage : ReactPackage {
    /**
     * Builds new instances on every call, so no module object is shared between two React
     * contexts.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            MatrixRustNative(reactContext),
            MatrixRustEvents(reactContext),
            ShareIntentNative(reactContext),
            IncomingCallModule(reactContext),
            ForegroundSyncModule(reactContext),
            SmsConsentModule(reactContext),
            ApkUpdaterModule(reactContext),
            LearningScormModule(reactContext),
            ScreenCaptureModule(reactContext),
        )

    /**
     * Empty, so this package contributes no native UI components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
