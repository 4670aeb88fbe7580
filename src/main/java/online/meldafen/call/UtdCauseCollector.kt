/*
 * Passes each unable-to-decrypt report from the SDK to MatrixRustNative.recordUtd, tagged with the
 * owner string.
 */
package online.meldafen.call

import org.gallarel.rustcomponents.sdk.UnableToDecryptDelegate
import org.gallarel.rustcomponents.sdk.UnableToDecryptInfo

internal class UtdCauseCollector(private val owner: String) : UnableToDecryptDelegate {
    override fun onUtd(info: UnableToDecryptInfo) {
        MatrixRustNative.recordUtd(info, owner)
    }
}
