package cloud.miridex.lume

import org.json.JSONObject

/**
 * Lit l'identité de l'hôte dans `GET /api/v1/status`. Un champ absent donne une valeur vide :
 * version "", empreinte null, capture d'écran non annoncée (null).
 */
fun nativeHostIdentityFromJson(json: JSONObject): NativeHostIdentity {
    val capabilities = json.optJSONObject("capabilities")
    return NativeHostIdentity(
        agentVersion = json.optString("agent_version").trim(),
        hardwareFingerprint = json.optString("hardware_fingerprint").trim().takeIf { it.isNotEmpty() && it != "null" },
        webrtcMultiReceiver = json.opt("webrtc_multi_receiver") == true,
        capabilities = capabilities?.let { NativeHostCapabilities(it.opt("screen_capture") as? Boolean) },
        capabilityProbeInProgress = json.opt("capability_probe_in_progress") == true,
    )
}
