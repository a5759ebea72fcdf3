package cloud.miridex.lume

/** Ouvre les réglages du mode de pointage, hors bascule et seulement si la session
 *  en cours est pilotable. */
internal class SettingsPointerModeCallback(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        // Refused during a switch; a null session counts as not controllable.
        if (!activity.refuserSiBasculeEnCours() && activity.session?.canControl == true) {
            activity.touchSettings.open()
        }
    }
}
