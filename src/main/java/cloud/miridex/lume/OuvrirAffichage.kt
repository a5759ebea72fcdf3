package cloud.miridex.lume

/** Ouvre la section Affichage des réglages, sauf pendant une bascule. */
class OuvrirAffichage(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Stops before opening anything when refuserSiBasculeEnCours returns true.
        if (activity.refuserSiBasculeEnCours()) return
        activity.ouvrirReglages(SettingsSection.DISPLAY)
    }
}
