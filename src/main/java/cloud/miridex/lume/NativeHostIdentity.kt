package cloud.miridex.lume

/**
 * Last-known identity of the paired native host. [webrtcMultiReceiver] defaults to false
 * until the host says otherwise.
 */
data class NativeHostIdentity(
    val agentVersion: String,
    val hardwareFingerprint: String?,
    val webrtcMultiReceiver: Boolean = false,
    val capabilities: NativeHostCapabilities? = null,
    /**
     * The host's capability probe was still running, so its advertised capabilities are not
     * yet measured.
     */
    val capabilityProbeInProgress: Boolean = false,
)
