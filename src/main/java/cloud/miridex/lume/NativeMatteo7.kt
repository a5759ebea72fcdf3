package cloud.miridex.lume

import org.json.JSONObject

const val MF_CAPACITY_STORAGE = "mf_host_capacities_v1"
const val MF_REPLAY_PREF = "mf_host_replay"
const val MF_CAPACITY_SOURCE = "matteo7-capacity-native"
// Le seul pipeline MF accepté pour une preuve de source `MF_CAPACITY_SOURCE`.
val MATTEO7_PIPELINE = NativeLumeAutoPipeline(
    encoder = "ffmpeg_mf", codec = "h264", fps = 30, bitrateKbps = 6_000, maxWidth = 1_280,
    softwareNativeCapture = true,
)

/**
 * Missing numbers default to -1, so an absent field never matches. Exactly one pipeline with one
 * viewer and no h264 WS session is required, with the same fps, bitrate and width as
 * MATTEO7_PIPELINE.
 */
fun nativeMatteo7BackendMatches(status: JSONObject): Boolean {
    val media = status.optJSONObject("media_pipelines") ?: return false
    val details = media.optJSONArray("webrtc_pipeline_details") ?: return false
    // An empty details array gives null here and returns false.
    val detail = details.optJSONObject(0) ?: return false
    return media.optInt("webrtc_encoder_loops", -1) == 1 &&
        media.optInt("active_video_encoders", -1) == 1 &&
        media.optInt("h264_ws_sessions", -1) == 0 &&
        details.length() == 1 &&
        detail.optInt("connected_viewers", -1) == 1 &&
        detail.optString("backend") == "ffmpeg_mf" &&
        detail.optString("codec").equals("h264", ignoreCase = true) &&
        detail.optInt("target_fps", -1) == 30 &&
        detail.optInt("configured_bitrate_kbps", -1) == 6_000 &&
        detail.optInt("max_width", -1) == 1_280
}

/**
 * Résolution de la capacité MF :
 *  - une preuve dont la source n'est pas `MF_CAPACITY_SOURCE` ou dont le pipeline
 *    n'est pas exactement `MATTEO7_PIPELINE` → INVALID_PROOF ;
 *  - tant que la sonde de capacités de l'hôte est en cours, la preuve est ignorée ;
 *  - sinon la décision est déléguée à `resolveNativeLumeAutoDecision`.
 */
internal fun resolveNativeMfCapacity(
    enabled: Boolean,
    manual: Boolean,
    host: String?,
    identity: NativeHostIdentity,
    client: String,
    codecs: NativeCodecCapabilities,
    proof: NativeLumeAutoProof?,
    now: Long = System.currentTimeMillis(),
): NativeLumeAutoDecision {
    // This check comes before the probe-in-progress suppression, so a mismatched proof is rejected
    // even during probing. Data class equality means capture "auto" and softwareNativeCapture true
    // must match too.
    if (proof != null &&
        (proof.source != MF_CAPACITY_SOURCE || proof.pipeline != MATTEO7_PIPELINE)
    ) {
        return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.INVALID_PROOF)
    }
    // A null proof is passed through unchanged.
    return resolveNativeLumeAutoDecision(
        enabled,
        manual,
        host,
        identity.hardwareFingerprint,
        identity.agentVersion,
        client,
        codecs,
        // Aucune preuve tant que la sonde de capacités est en cours.
        proof.takeIf { !identity.capabilityProbeInProgress },
        now,
    )
}
