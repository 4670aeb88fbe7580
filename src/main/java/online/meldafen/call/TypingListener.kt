/*
 * Forwards the SDK's list of typing users for one room to MatrixRustEvents, dropping callbacks
 * whose epoch no longer matches the current sync epoch or that get no sequence number.
 */
package online.meldafen.call

import org.gallarel.rustcomponents.sdk.TypingNotificationsListener

/**
 * SDK callback typing → epoch-гейт → emitSeq по комнате → `notifyTypingChanged`.
 */
class TypingListener(
    private val roomId: String,
    private val epoch: Long,
    private val nonce: Long,
) : TypingNotificationsListener {
    override fun call(typingUserIds: List<String>) {
        if (MatrixRustNative.currentSyncEpoch() != epoch) return
        val seq = MatrixRustNative.nextTypingEmitSeq(roomId, nonce) ?: return
        MatrixRustEvents.shared?.notifyTypingChanged(roomId, typingUserIds, seq, false)
    }
}
