/*
 * Holds the results of an HDR and decoder probe, with a snake_case key map used for JSON and a
 * one-line text form for logs.
 */
package cloud.miridex.lume

import org.json.JSONObject

data class AndroidHdrCapabilities(
    val hdrDisplay: Boolean,
    val hdrModes: List<String>,
    val hevcMain10: Boolean,
    val av1Main10: Boolean,
    val decoderLowLatency: Boolean,
    val tenBitRenderPath: Boolean = false,
) {
    /**
     * One key per field; `toJson` builds its object from this map.
     */
    internal fun wireValues(): Map<String, Any> = mapOf(
        "hdr_display" to hdrDisplay,
        "hdr_modes" to hdrModes,
        "hevc_main10" to hevcMain10,
        "av1_main10" to av1Main10,
        "decoder_low_latency" to decoderLowLatency,
        "ten_bit_render_path" to tenBitRenderPath,
    )

    fun toJson(): JSONObject = JSONObject(wireValues())

    fun diagnosticSummary(): String =
        "display=$hdrDisplay modes=${hdrModes.joinToString(",")} hevcMain10=$hevcMain10 av1Main10=$av1Main10 lowLatency=$decoderLowLatency render10bit=$tenBitRenderPath"
}
