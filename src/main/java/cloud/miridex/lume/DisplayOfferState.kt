package cloud.miridex.lume

/**
 * État d'une demande de changement d'écran : [accepted] vaut null tant que l'offre n'a pas de réponse,
 * puis indique si elle a été acceptée.
 */
internal data class DisplayOfferState(
    val requested: MonitorInfo,
    val accepted: Boolean? = null,
) {
    /**
     * This is recomputed on every read. False only means the change is unconfirmed, and the
     * previous screen stays as a reference.
     */
    val message: String
        get() = when (accepted) {
            null -> "Écran demandé : ${requested.name} · changement en cours."
            true ->
                "Offre acceptée pour ${requested.name}. Vérifie l’image : Helio ne confirme pas " +
                    "ici l’identité de capture par session."
            false ->
                "Changement vers ${requested.name} non confirmé. L’écran précédent reste " +
                    "la référence, pas une garantie de réception."
        }
}
