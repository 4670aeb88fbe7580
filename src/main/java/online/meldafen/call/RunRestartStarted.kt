/*
 * Sets the shared flag to true when invoked, marking that a restart began.
 */
package online.meldafen.call

import java.util.concurrent.atomic.AtomicBoolean

internal class RunRestartStarted(private val started: AtomicBoolean) : () -> Unit {
    override fun invoke() = started.set(true)
}
