package cloud.miridex.lume

internal class LaboManualReportAction(
    private val activity: MainActivity
) : ((String) -> Unit) -> Unit {
    /**
     * rendre receives a fixed message right after the preview opens, whatever the user does next.
     */
    override fun invoke(rendre: (String) -> Unit) {
        activity.ouvrirRapportManuel()
        // Seul l'aperçu s'ouvre ici, rien n'est envoyé.
        rendre("Aperçu ouvert. Aucun envoi sans ton accord sur ce contenu.")
    }
}
