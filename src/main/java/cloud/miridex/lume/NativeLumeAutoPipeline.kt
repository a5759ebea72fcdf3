/*
 * Describes an encoder, codec and capture choice with frame-rate, bitrate and width limits, checks
 * it against fixed allowed sets and ranges, and converts it to and from snake_case JSON. Both
 * directions use the same keys, so a round trip keeps every field, including an absent capture
 * flag.
 */
package cloud.miridex.lume

import org.json.JSONObject

data class NativeLumeAutoPipeline(
    val encoder: String,
    val codec: String,
    val capture: String = "auto",
    val fps: Int = 0,
    val bitrateKbps: Int = 0,
    val maxWidth: Int = 0,
    val softwareNativeCapture: Boolean? = null,
) {
    /**
     * Zero passes every numeric range, so fps 0 is valid while 241 is not. An empty encoder or
     * codec, which fromJson produces for a missing key, fails.
     */
    val structurallyValid: Boolean
        get() = encoder in setOf("inprocess", "ffmpeg", "ffmpeg_amf", "ffmpeg_nvenc", "ffmpeg_qsv", "ffmpeg_mf", "software") &&
            codec in setOf("h264", "hevc", "av1") &&
            capture in setOf("auto", "wgc", "dxgi") &&
            fps in 0..240 &&
            bitrateKbps in 0..100_000 &&
            maxWidth in 0..7_680

    fun toJson(): JSONObject = JSONObject().apply {
        put("encoder", encoder)
        put("codec", codec)
        put("capture", capture)
        put("fps", fps)
        put("bitrate_kbps", bitrateKbps)
        put("max_width", maxWidth)
        // Omitted when null, matching fromJson, which yields null only when the key is absent.
        softwareNativeCapture?.let { put("software_native_capture", it) }
    }

    companion object {
        fun fromJson(json: JSONObject): NativeLumeAutoPipeline = NativeLumeAutoPipeline(
            encoder = json.optString("encoder"),
            codec = json.optString("codec"),
            capture = json.optString("capture", "auto"),
            fps = json.optInt("fps", 0),
            bitrateKbps = json.optInt("bitrate_kbps", 0),
            maxWidth = json.optInt("max_width", 0),
            softwareNativeCapture = if (json.has("software_native_capture")) json.optBoolean("software_native_capture") else null,
        )
    }
}
