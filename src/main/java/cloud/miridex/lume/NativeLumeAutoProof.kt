/*
 * Records that a host, identified by device id, hardware fingerprint and agent version, ran a
 * given pipeline for a client, with a timestamp and a source label. It serializes to JSON with the
 * pipeline nested as its own object. structurallyValid checks a parsed record's fields and its
 * nested pipeline.
 */
package cloud.miridex.lume

import org.json.JSONObject

data class NativeLumeAutoProof(
    val hostDeviceId: String,
    val hostHardwareFingerprint: String,
    val hostAgentVersion: String,
    val clientFingerprint: String,
    val pipeline: NativeLumeAutoPipeline,
    val provenAtEpochMs: Long,
    val source: String,
    val schemaVersion: Int = 2,
) {
    /**
     * A record with no schema_version parses as 0 and fails here. Any blank string, a timestamp of
     * 0 or less, or an invalid pipeline also fails.
     */
    val structurallyValid: Boolean
        get() = schemaVersion == 2 &&
            hostDeviceId.isNotBlank() &&
            hostHardwareFingerprint.isNotBlank() &&
            hostAgentVersion.isNotBlank() &&
            clientFingerprint.isNotBlank() &&
            source.isNotBlank() &&
            provenAtEpochMs > 0 &&
            pipeline.structurallyValid

    fun toJson(): JSONObject = JSONObject().apply {
        put("schema_version", schemaVersion)
        put("host_device_id", hostDeviceId)
        put("host_hardware_fingerprint", hostHardwareFingerprint)
        put("host_agent_version", hostAgentVersion)
        put("client_fingerprint", clientFingerprint)
        put("pipeline", pipeline.toJson())
        put("proven_at_epoch_ms", provenAtEpochMs)
        put("source", source)
    }

    companion object {
        /**
         * A missing pipeline object is parsed from an empty JSONObject, giving an empty encoder
         * and codec, so the proof fails validity. A missing source becomes "inconnu", which is
         * non-blank and passes the source check.
         */
        fun fromJson(json: JSONObject): NativeLumeAutoProof = NativeLumeAutoProof(
            schemaVersion = json.optInt("schema_version", 0),
            hostDeviceId = json.optString("host_device_id"),
            hostHardwareFingerprint = json.optString("host_hardware_fingerprint"),
            hostAgentVersion = json.optString("host_agent_version"),
            clientFingerprint = json.optString("client_fingerprint"),
            pipeline = NativeLumeAutoPipeline.fromJson(json.optJSONObject("pipeline") ?: JSONObject()),
            provenAtEpochMs = json.optLong("proven_at_epoch_ms", 0),
            source = json.optString("source", "inconnu"),
        )
    }
}
