/*
 * Maps a receiver role to control rights, writes the multi-receiver fields into an offer JSON
 * body, and turns a refused signaling response into a SignalingException. The offer helper changes
 * the given body in place. The failure helper reads the body only if it parses as JSON.
 */
package cloud.miridex.lume

import org.json.JSONException
import org.json.JSONObject

/** Multi-receiver contract helpers. */

fun nativeReceiverCanControl(role: NativeReceiverRole): Boolean =
    role == NativeReceiverRole.CONTROLLER

/** Adds the role and the trimmed token fields only when they are set. */
@Throws(JSONException::class)
fun applyMultiReceiverOfferFields(
    body: JSONObject,
    receiverRole: NativeReceiverRole?,
    controlTransferToken: String?,
) {
    // A null role leaves the key out entirely.
    receiverRole?.let { body.put("receiver_role", it.wireValue) }
    // A whitespace-only token such as "  " trims to empty and is skipped.
    controlTransferToken?.trim()?.takeIf { it.isNotEmpty() }?.let {
        body.put("control_transfer_token", it)
    }
}

/** Turns a refusal body into a SignalingException with a readable message. */
fun signalingFailure(statusCode: Int, rawBody: String): SignalingException {
    // A non-JSON body gives a null payload, so code, error and retryable are all absent.
    val payload = runCatching { JSONObject(rawBody) }.getOrNull()
    val helioCode = payload?.optString("code")?.trim()?.takeIf(String::isNotEmpty)
    // Server error text is used only if, after trimming, it is non-empty and at most 200
    // characters long.
    val plainError = payload?.optString("error")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 }
    // Known codes override the server text; otherwise the error text is used, and failing that a
    // generic message, e.g. "HTTP 503" for an empty body.
    val message = when (helioCode) {
        "control_available" -> "Le contrôle est disponible."
        "control_transfer_disabled" -> "Le partage multi-récepteur n'est pas activé sur ce PC."
        "control_handoff_in_progress" -> "Un transfert de contrôle est déjà en cours."
        "control_request_expired" -> "La demande de contrôle a expiré."
        "control_request_already_decided" -> "Cette demande de contrôle a déjà été traitée."
        "control_transfer_token_expired" -> "La demande de contrôle a expiré."
        "webrtc_controller_active" -> "Ce PC est déjà contrôlé depuis un autre appareil."
        "webrtc_video_preparation_unavailable" -> "Helio n'a pas pu préparer le pipeline vidéo. Réessaie dans quelques instants ou utilise le diagnostic de compatibilité."
        "webrtc_pipeline_capacity" -> "Helio diffuse déjà le nombre maximal de flux vidéo différents."
        "lab_feature_gate_disabled", "lab_offer_gate_disabled" ->
            "Helio n'autorise pas ces réglages expérimentaux. Reviens aux choix de diffusion Auto pour une session normale."
        "lab_offer_friend_forbidden" ->
            "Friends n'autorise pas les réglages expérimentaux du pipeline. Reviens aux choix de diffusion Auto."
        "lab_offer_tag_required" ->
            "Ce réglage exige une campagne Labo identifiée. Reviens aux choix Auto ou utilise la campagne prévue."
        else -> plainError ?: "Helio a refusé la demande (HTTP $statusCode)."
    }
    // retryable is true only for a JSON boolean true; the string "true" gives false.
    return SignalingException(
        message = message,
        statusCode = statusCode,
        code = helioCode,
        retryable = payload?.opt("retryable") == true,
    )
}
