package cloud.miridex.lume

/**
 * Stats carries its own audioOutputStarted value, so a snapshot keeps the value it was built with
 * even if this field changes later.
 */
class WebRtcSession {
  /**
   * Volatile makes a write from one thread visible to other threads that read without a lock. It
   * guarantees visibility only, not atomicity, so a read-then-set sequence on this flag can still
   * race between threads.
   */
  @Volatile
  private var audioOutputStarted = false

  // Snapshot of the receiver's video, audio, cadence and presentation figures.
  data class Stats(
    val fps: Int,
    val kbps: Int,
    val width: Int,
    val height: Int,
    val decodeMs: Double,
    val jitterMs: Double,
    val jitterCibleMs: Double,
    val jitterReseauMs: Double,
    val gelMs: Int,
    val gels: Long,
    val nacks: Long,
    val plis: Long,
    val rttMs: Double,
    val framesDropped: Long,
    val packetsLost: Long,
    val videoStreams: Int,
    val codec: String,
    val decoder: String,
    val path: String,
    val audioPackets: Long,
    val audioPacketsDelta: Long,
    val audioLostDelta: Long,
    val audioJitterMs: Double,
    val audioJitterBufferMs: Double,
    val audioJitterTargetMs: Double,
    val audioJitterMinimumMs: Double,
    val audioConcealedDelta: Long,
    val audioConcealmentEventsDelta: Long,
    val audioInsertedDelta: Long,
    val audioRemovedDelta: Long,
    val audioAudible: Boolean,
    val audioMeasured: Boolean,
    val audioRmsDbfs: Double,
    val audioOutputStarted: Boolean,
    val cadenceP50Ms: Double,
    val cadenceP95Ms: Double,
    val cadenceP99Ms: Double,
    val cadenceMaxMs: Double,
    val cadenceLate: Int,
    val presentationSource: String,
    val presentationAttached: Boolean,
    val presentationObserved: Boolean,
    val presentationAgeMs: Long,
    val presentationFps: Double,
    val presentationP50Ms: Double,
    val presentationP95Ms: Double,
    val presentationP99Ms: Double,
    val presentationMaxMs: Double,
    val presentationLate: Int,
    val collectedElapsedMs: Long,
    val collectedWallMs: Long,
    internal val measuredVideoMetrics: Set<ReceiverMetric>,
    val rttMeasured: Boolean,
    val connectedCandidatePairs: Int,
  )
}
