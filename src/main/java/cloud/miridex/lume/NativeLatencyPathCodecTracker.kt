package cloud.miridex.lume

/**
 * Déclenche un échec lorsque la voie n'est pas le relais TURN/UDP, ou que le relais
 * n'est pas en HEVC, pendant au moins [thresholdSeconds] secondes.
 */
internal class NativeLatencyPathCodecTracker(
    private val thresholdSeconds: Long = 10L,
) {
    private val persistence = NativeLatencyPersistenceTracker(thresholdSeconds)

    fun observe(path: String, codec: String, seconds: Long): String? {
        // Blank or unknown readings return null without touching the timer, so a bad streak
        // neither resets nor grows.
        if (path.isBlank() || path == "inconnu" || codec.isBlank() || codec == "?") {
            return null
        }
        // Any path other than the TURN/UDP relay counts as bad, whatever its codec.
        val allowed = if (path == "Relais TURN/UDP") {
            codec.equals("HEVC", ignoreCase = true) || codec.equals("H265", ignoreCase = true)
        } else {
            false
        }
        val stalled = persistence.observe(badCondition = !allowed, seconds = seconds)
        return if (stalled) {
            "voie/codec incorrects pendant ${thresholdSeconds}s (voie=$path codec=$codec)"
        } else {
            null
        }
    }
}
