package online.meldafen.call

/** The owner of a send-queue re-enable job ([runReenableJob]) answers whether it may act. */
internal interface ReenableJobOwner {
    /** The queues may be enabled now. */
    fun canEnableNow(): Boolean

    /** The session the job was planned for is still the current one. */
    fun sessionStillMine(): Boolean
}
