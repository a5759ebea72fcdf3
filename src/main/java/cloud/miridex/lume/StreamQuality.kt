package cloud.miridex.lume

/**
 * Qualité vidéo demandée dans l'offre (`fps`, `bitrate_kbps`, `max_width`). Une largeur ≤ 0 ne
 * borne pas la définition.
 */
data class StreamQuality(
    val fps: Int,
    val bitrateKbps: Int,
    val maxWidth: Int,
) {
    companion object {
        /** Valeurs de départ d'un préréglage, pour l'écran de l'appareil et le codec négocié. */
        fun preset(qualite: QualityPreset, profile: DeviceProfile, codec: String): StreamQuality {
            val fps = profile.refreshHz.coerceIn(30, 120)
            // H.264 demande plus de débit que HEVC et AV1 pour la même image.
            val kbps = if (codec == "h264") 20_000 else 15_000
            return when (qualite) {
                QualityPreset.AUTO, QualityPreset.FLUIDITE, QualityPreset.IMAGE ->
                    StreamQuality(minOf(fps, 60), kbps, 0)
                QualityPreset.MAXIMUM -> StreamQuality(fps, kbps * 2, 0)
                QualityPreset.EQUILIBRE -> StreamQuality(minOf(fps, 60), kbps / 2, 1280)
                QualityPreset.ECONOME -> StreamQuality(30, 4_000, 1280)
            }
        }
    }
}
