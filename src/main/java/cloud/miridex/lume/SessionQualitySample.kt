package cloud.miridex.lume

/**
 * Vue d'une mesure WebRtcSession.Stats pour le verdict qualité du HUD. Les compteurs de Stats
 * sont déjà des deltas par intervalle, d'où les noms *Delta lus par l'explicateur.
 */
data class SessionQualitySample(
    val connected: Boolean,
    val hasVideoDimensions: Boolean,
    val path: String,
    val videoCodecImpl: String,
    val decoder: String,
    val fps: Int,
    val bytesReceived: Long,
    val packetsLost: Long,
    val nackCount: Long,
    val freezeCount: Long,
    val totalFreezeMs: Int,
    val jitterMs: Double,
    val decodeMs: Double,
    val remoteVideoTransceivers: Int,
    val fallbackActive: Boolean = false,
    val fallbackReason: String? = null,
    val alternativeTransportActive: Boolean = false,
    val transport: String = "webrtc",
    val activeVideoPipelines: Int? = null,
    val powerEfficient: Int? = null,
) {
    val mediaStarted: Boolean get() = hasVideoDimensions
    val freezeDelta: Long get() = freezeCount
    val freezeMs: Double get() = totalFreezeMs.toDouble()
    val lossDelta: Long get() = packetsLost
    val nackDelta: Long get() = nackCount
    val jitterBufferMs: Double get() = jitterMs
}
