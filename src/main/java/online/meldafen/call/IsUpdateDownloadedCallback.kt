/*
 * Adapts a Boolean callback so that the result resolves a React Native promise.
 */
package online.meldafen.call

import com.facebook.react.bridge.Promise

internal class IsUpdateDownloadedCallback(private val promise: Promise) : (Boolean) -> Unit {
  override fun invoke(downloaded: Boolean) {
    promise.resolve(downloaded)
  }
}
