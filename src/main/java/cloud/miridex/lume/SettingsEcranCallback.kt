package cloud.miridex.lume

/** Changement d'écran pendant la session, transmis à `choisirEcran`. */
internal class SettingsEcranCallback(private val activity: MainActivity) : Function1<MonitorInfo, Unit> {
    override fun invoke(ecran: MonitorInfo) {
        // Forwards the monitor unchanged; no session check happens here.
        activity.choisirEcran(ecran)
    }
}
