// Stand-in for React Native (com.facebook.react.common): the host activity's state as the React
// instance sees it.
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
