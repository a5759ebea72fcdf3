package cloud.miridex.lume

/**
 * Its Stats snapshot defaults to "nothing measured yet": zero counters, "?" for codec and decoder,
 * -1 for presentationAgeMs and collectedElapsedMs, and -120 dBFS for audioRmsDbfs. A reader should
 * treat these sentinels as "no data", not as real readings.
 */
class WebRtcSession {

    /**
     * Volatile so that a write from one thread is seen by threads reading it later without a lock.
     * It does not make a read-then-set atomic. It starts false, matching the default of
     * Stats.audioOutputStarted.
     */
    @Volatile private var audioOutputStarted: Boolean = false

    // Snapshot of the session's video, audio and presentation metrics.
    data class Stats(
            val fps: Int = 0,
            val kbps: Int = 0,
            val width: Int = 0,
            val height: Int = 0,
            val decodeMs: Double = 0.0,
            val jitterMs: Double = 0.0,
            val jitterCibleMs: Double = 0.0,
            val jitterReseauMs: Double = 0.0,
            val gelMs: Int = 0,
            val gels: Long = 0,
            val nacks: Long = 0,
            val plis: Long = 0,
            val rttMs: Double = 0.0,
            val framesDropped: Long = 0,
            val packetsLost: Long = 0,
            val videoStreams: Int = 0,
            val codec: String = "?",
            val decoder: String = "?",
            val path: String = "inconnu",
            val audioPackets: Long = 0,
            val audioPacketsDelta: Long = 0,
            val audioLostDelta: Long = 0,
            val audioJitterMs: Double = 0.0,
            val audioJitterBufferMs: Double = 0.0,
            val audioJitterTargetMs: Double = 0.0,
            val audioJitterMinimumMs: Double = 0.0,
            val audioConcealedDelta: Long = 0,
            val audioConcealmentEventsDelta: Long = 0,
            val audioInsertedDelta: Long = 0,
            val audioRemovedDelta: Long = 0,
            val audioAudible: Boolean = false,
            val audioMeasured: Boolean = false,
            val audioRmsDbfs: Double = -120.0,
            val audioOutputStarted: Boolean = false,
            val cadenceP50Ms: Double = 0.0,
            val cadenceP95Ms: Double = 0.0,
            val cadenceP99Ms: Double = 0.0,
            val cadenceMaxMs: Double = 0.0,
            val cadenceLate: Int = 0,
            val presentationSource: String = "unavailable",
            val presentationAttached: Boolean = false,
            val presentationObserved: Boolean = false,
            val presentationAgeMs: Long = -1L,
            val presentationFps: Double = 0.0,
            val presentationP50Ms: Double = 0.0,
            val presentationP95Ms: Double = 0.0,
            val presentationP99Ms: Double = 0.0,
            val presentationMaxMs: Double = 0.0,
            val presentationLate: Int = 0,
            val collectedElapsedMs: Long = -1L,
            val collectedWallMs: Long = 0L,
            internal val measuredVideoMetrics: Set<ReceiverMetric> = emptySet(),
            val rttMeasured: Boolean = false,
            val connectedCandidatePairs: Int = 0,
    )
}
