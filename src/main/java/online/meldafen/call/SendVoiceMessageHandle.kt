/*
 * Sends a voice message on a room's timeline after two guards: requireSameTimelineSub checks the
 * fence, room and subscription, and the store holder must be entered. When the join handle is
 * returned, the holder entry is left open.
 */
package online.meldafen.call

import org.gallarel.rustcomponents.sdk.AudioInfo
import org.gallarel.rustcomponents.sdk.SendAttachmentJoinHandle
import org.gallarel.rustcomponents.sdk.UploadParameters

class SendVoiceMessageHandle(
    private val mrn: MatrixRustNative,
    private val fence: MatrixRustNative.SendFence,
    private val roomId: String,
    private val sub: TimelineSubscriptionState,
    private val params: UploadParameters,
    private val audioInfo: AudioInfo,
    private val waveformFloats: ArrayList<Float>,
) {
    fun run(): SendAttachmentJoinHandle {
        mrn.requireSameTimelineSub(fence, roomId, sub)
        // If the holder cannot be entered, the call fails before any send starts.
        if (!MatrixRustNative.tryEnterStoreHolder()) {
            throw IllegalStateException("store is being wiped")
        }
        try {
            return sub.timeline.sendVoiceMessage(params, audioInfo, waveformFloats)
        } catch (t: Throwable) {
            // Выход из держателя хранилища — только при ошибке.
            MatrixRustNative.exitStoreHolder()
            throw t
        }
    }
}
