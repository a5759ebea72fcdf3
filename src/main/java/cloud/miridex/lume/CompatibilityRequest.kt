/*
 * Holds one launch request for the compatibility dialog: stream preferences, optional advanced
 * caps, whether Auto was already tried, and a quality preset. It can derive an Auto variant and a
 * French summary.
 */
package cloud.miridex.lume

internal data class CompatibilityRequest(
    val streaming: AndroidStreamPreferences,
    val advanced: AdvancedVideoMode?,
    val autoTried: Boolean = false,
    val quality: QualityPreset = QualityPreset.AUTO,
) {
    /**
     * Only transport, audio jitter, encoder and codec are reset. The advanced caps and quality
     * stay, and autoTried becomes true.
     */
    fun automatic(): CompatibilityRequest =
        copy(
            streaming = streaming.copy(
                transport = "auto",
                audioJitter = "auto",
                encoder = "auto",
                codec = "auto",
            ),
            autoTried = true,
        )

    fun summary(): String {
        val transport = when (streaming.transport) {
            "relay" -> "Relais imposé"
            "direct" -> "Direct imposé"
            else -> "Réseau Auto"
        }
        val codec = when (streaming.codec) {
            "av1" -> "AV1"
            "h264" -> "H.264"
            "hevc" -> "HEVC"
            else -> "Auto"
        }
        // An unrecognized encoder reads as a manual choice, while an unknown transport or codec
        // falls back to Auto.
        val encoder = when (streaming.encoder) {
            "ffmpeg_mf" -> "Media Foundation"
            "software" -> "Logiciel"
            "auto" -> "Auto"
            else -> "Choix manuel"
        }
        return buildString {
            append("Profil demandé : ").append(quality.libelle)
            append('\n').append(transport)
            append(" · codec ").append(codec)
            append(" · encodeur ").append(encoder)
            // Without advanced caps, the summary of a default AdvancedVideoMode is shown.
            append('\n').append((advanced ?: AdvancedVideoMode()).summary())
        }
    }
}
