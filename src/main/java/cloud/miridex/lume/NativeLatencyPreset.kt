/*
 * Value record of one latency preset's identity, transport settings, bitrate and audio flag.
 */
package cloud.miridex.lume

internal data class NativeLatencyPreset(
    val id: String,
    val label: String,
    val network: String,
    val transport: String,
    val bitrateKbps: Int,
    val pacerMultiplierMilli: Int,
    val audioDisabled: Boolean,
)
