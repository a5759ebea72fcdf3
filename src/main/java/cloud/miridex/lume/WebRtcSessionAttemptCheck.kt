package cloud.miridex.lume

internal class WebRtcSessionAttemptCheck(
        private val session: WebRtcSession,
        private val attempt: Long,
    ) : () -> Unit {
    /**
     * Delegates to connectionAttempts.requireCurrent with the attempt captured at construction.
     */
    override fun invoke() {
        session.connectionAttempts.requireCurrent(attempt)
    }
}
