/*
 * Lazily creates one shared Handler bound to the main Looper.
 */
package online.meldafen.call

import android.os.Handler
import android.os.Looper

internal val sqMainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
