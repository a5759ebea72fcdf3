package cloud.miridex.lume

internal class WebRtcSessionRetryNotice(
        private val session: WebRtcSession,
    ) : (Int, Long) -> Unit {
    /**
     * The user message truncates to whole seconds, so 2500 ms shows as 2s.
     */
    override fun invoke(nextAttempt: Int, delayMs: Long) {
        DiagLog.add("webrtc: préparation vidéo transitoire, reprise $nextAttempt/2 dans ${delayMs}ms, même offre")
        session.onState("Helio prépare le pilote vidéo… nouvelle tentative $nextAttempt/2 dans ${delayMs / 1000}s")
    }
}
