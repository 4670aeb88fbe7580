/*
 * Delegates to the owner's resnapshotLocked and returns its Boolean result.
 */
package online.meldafen.call

internal class SendQueueResnapshot(private val mrn: MatrixRustNative) {
  suspend operator fun invoke(): Boolean = mrn.resnapshotLocked()
}
