package cloud.miridex.lume

import android.view.View

private class LauncherPanelBuilder(private val activity: MainActivity) : () -> LauncherPanel {
    override fun invoke(): LauncherPanel {
        val panneau = LauncherPanel(activity).apply {
            // The panel starts hidden; this builder never makes it visible.
            visibility = View.GONE
            setOnDesktop { activity.montrerLanceur(false) }
            setOnLaunch { id, nom -> activity.lancerApp(id, nom) }
            setOnRunning { activity.ouvrirProgrammes() }
            setOnResumeApp { app -> activity.focaliserProgramme(app) }
            setOnReglages { activity.ouvrirReglages() }
            setOnSection { section -> activity.ouvrirReglages(section) }
            setOnStats { activity.ouvrirStatistiques() }
            setOnParticipants { activity.ouvrirParticipantsSession() }
            setOnHelp { activity.ouvrirAideSession() }
            setOnDisconnect { activity.confirmerSortieSession() }
            setOnBrowse { activity.parcourirPendantSession() }
            setOnVirtual { activity.ouvrirEcranVirtuel() }
            // Open control directly when already granted, otherwise ask for it.
            setOnReceiverRoleAction {
                // == true treats a missing session as lacking control, so it asks for control.
                if (activity.session?.canControl == true) activity.ouvrirControleSession()
                else activity.demanderControle()
            }
        }
        // The panel is wrapped in a SessionOverlayFrame and anchored first, but callers get the
        // panel itself.
        activity.ancrer(SessionOverlayFrame(activity, panneau))
        return panneau
    }
}
