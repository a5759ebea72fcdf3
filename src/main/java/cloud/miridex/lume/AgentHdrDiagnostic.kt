/*
 * Turns the agent's HDR JSON report into a flat record and a one-line French status text. fromJson
 * reads three nested objects (host, readiness, decision) plus a top-level probe error. Missing
 * objects or keys fall back to false, an empty list or null, so any JSON object yields a record.
 * summary() only formats the stored fields.
 */
package cloud.miridex.lume

import org.json.JSONObject

/** Diagnostic HDR renvoyé par l'agent. */
data class AgentHdrDiagnostic(
    val enabled: Boolean,
    val hostActive: Boolean,
    val hostBits: Int?,
    val captureFp16: Boolean,
    val encoderMain10: Boolean,
    val signalingMain10: Boolean,
    val blockers: List<String>,
    val probeError: String?
) {
    fun summary(): String {
        fun oui(value: Boolean) = if (value) "oui" else "non"
        // When hostBits is null the bit depth is left out, so 10 gives "hôte HDR 10 bits" and null
        // gives "hôte HDR".
        val hote = if (hostActive) "hôte HDR" + (hostBits?.let { " $it bits" } ?: "") else "hôte SDR/HDR inactif"
        val blocageText = if (blockers.isEmpty()) "" else " · blocages: " + blockers.joinToString()
        val sonde = probeError?.let { " · sonde: $it" } ?: ""
        return "${if (enabled) "HDR actif" else "HDR refusé"} · $hote · " +
            "capture FP16=${oui(captureFp16)}, encodeur Main10=${oui(encoderMain10)}, " +
            "signalisation Main10=${oui(signalingMain10)}$blocageText$sonde"
    }

    companion object {
        fun fromJson(json: JSONObject): AgentHdrDiagnostic {
            // Using an empty object in place of a missing one lets each later opt call return its
            // default without null checks.
            val host = json.optJSONObject("host") ?: JSONObject()
            val readiness = json.optJSONObject("readiness") ?: JSONObject()
            val decision = json.optJSONObject("decision") ?: JSONObject()
            // Blank entries are dropped, so ["", "x"] yields ["x"].
            val blockers = decision.optJSONArray("blockers")?.let { values ->
                (0 until values.length()).mapNotNull { values.optString(it).takeIf(String::isNotBlank) }
            } ?: emptyList()
            return AgentHdrDiagnostic(
                enabled = decision.optBoolean("enabled", false),
                hostActive = host.optBoolean("active", false),
                hostBits = if (host.has("bits_per_color") && !host.isNull("bits_per_color")) {
                    // This branch is reached only when the key exists and is not JSON null.
                    host.optInt("bits_per_color")
                } else {
                    null
                },
                captureFp16 = readiness.optBoolean("capture_fp16", false),
                encoderMain10 = readiness.optBoolean("encoder_main10", false),
                signalingMain10 = readiness.optBoolean("signaling_main10", false),
                blockers = blockers,
                probeError = if (json.isNull("probe_error")) null else json.optString("probe_error").takeIf { error -> error.isNotBlank() }
            )
        }
    }
}
