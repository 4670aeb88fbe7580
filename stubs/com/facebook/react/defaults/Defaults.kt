// Stand-in for React Native's defaults package: the template's delegate and the new-architecture flag.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

object DefaultNewArchitectureEntryPoint {
    @JvmStatic
    val fabricEnabled: Boolean = true
}

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String?,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
