/*
 * Lists the quality profiles with their labels and texts; only AUTO, FLUIDITE and IMAGE are
 * offered, and stored names map back to a profile with AUTO as the fallback.
 */
package cloud.miridex.lume

/** Le profil de qualité choisi pour le flux. */
enum class QualityPreset(val libelle: String, val detail: String) {
    AUTO("Auto", "Compatibilités connues."),
    FLUIDITE("Fluidité", "Moins de pixels à traiter."),
    IMAGE("Image", "Définition avant cadence."),
    MAXIMUM("Maximum", "Ancien profil conservé, sans changement de réglages."),
    EQUILIBRE("Équilibré", "Moins de pixels, plus de marge. Si ça saccade."),
    ECONOME("Économe", "30 images/s. Pour que ça passe sur un réseau difficile.");

    val isSimpleIntent: Boolean get() = this == AUTO || this == FLUIDITE || this == IMAGE
    /**
     * EQUILIBRE, MAXIMUM and ECONOME have no dedicated text and reuse detail.
     */
    val explanation: String get() = when (this) {
        AUTO -> "Lume utilise les réglages du moteur et les compatibilités connues ; le meilleur résultat n’est pas garanti."
        FLUIDITE -> "Limite les pixels et le débit demandés pour alléger le traitement, sans augmenter la cadence retenue par le moteur."
        IMAGE -> "La définition retenue est conservée, avec une cadence demandée limitée à 30 images/s pour privilégier l’image."
        else -> detail
    }

    /**
     * True for AUTO, FLUIDITE, IMAGE and MAXIMUM; false for EQUILIBRE and ECONOME.
     */
    val keepsAutomaticBackend: Boolean get() = isSimpleIntent || this == MAXIMUM

    /**
     * Name matching is case-sensitive, so null or "image" gives AUTO.
     */
    companion object {
        /** Les profils proposés au choix. */
        val offered = listOf(AUTO, FLUIDITE, IMAGE)

        /** Retrouve un profil enregistré par son nom, AUTO s'il est inconnu. */
        fun fromStoredOrDefault(value: String?): QualityPreset =
            entries.firstOrNull { it.name == value } ?: AUTO
    }
}
