/*
 * Holds a failed Helio reply's HTTP status, error code and retry flag; the getters classify the
 * code.
 */
package cloud.miridex.lume

/**
 * Réponse non-2xx de l'agent Helio : statut HTTP et code d'erreur Helio, s'ils sont connus.
 */
class SignalingException(
    message: String,
    val statusCode: Int? = null,
    val code: String? = null,
    val retryable: Boolean = false,
) : Exception(message) {
    /**
     * requestOrFree treats this as control being free and hands over without a token.
     */
    val isControlAvailable: Boolean get() = code == "control_available"
    val isLabConfigurationRejected: Boolean
        get() = code in setOf(
            "lab_feature_gate_disabled",
            "lab_offer_gate_disabled",
            "lab_offer_friend_forbidden",
            "lab_offer_tag_required",
        )
    val isControllerConflict: Boolean get() = code == "webrtc_controller_active"
    val isPipelineCapacity: Boolean get() = code == "webrtc_pipeline_capacity"

    /**
     * Needs both the retryable flag and this exact code.
     */
    fun isRetryableVideoPreparation(): Boolean =
        retryable && code == "webrtc_video_preparation_unavailable"
}
