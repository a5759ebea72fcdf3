/*
 * Holds optional width, frame-rate and bitrate overrides, where null means Auto. validate checks
 * each set value against the lists that AdvancedVideoLimits computes and returns the first French
 * error message, or null.
 */
package cloud.miridex.lume

data class AdvancedVideoMode(
    val maxWidth: Int? = null,
    val fps: Int? = null,
    val kbps: Int? = null
) {
    val automatic: Boolean get() = maxWidth == null && fps == null && kbps == null
    fun validate(limits: AdvancedVideoLimits): String? = when {
        // An unknown source width leaves widths empty, so any set maxWidth fails here.
        maxWidth != null && maxWidth !in limits.widths ->
            "Largeur non disponible pour la source connue. Conserve Auto ou relis les écrans."

        fps != null && fps !in limits.frameRates ->
            "Cadence non disponible pour cet appareil. Conserve Auto."

        kbps != null && kbps !in limits.bitrates ->
            "Débit non disponible sur le chemin actuel."

        else -> null
    }

    fun summary(): String {
        val width = maxWidth?.let { "$it px maximum" } ?: "Auto"
        val cadence = fps?.let { "$it images/s demandées" } ?: "Auto"
        val bitrate = kbps?.let { "$it kbit/s demandés" } ?: "Auto"
        return "Largeur $width · cadence $cadence · débit $bitrate"
    }
}
