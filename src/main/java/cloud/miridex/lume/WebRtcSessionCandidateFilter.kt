package cloud.miridex.lume

/**
 * Keeps only SDP candidate lines, using a case-sensitive prefix match.
 */
private object WebRtcSessionCandidateFilter : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.startsWith("a=candidate:")
}
