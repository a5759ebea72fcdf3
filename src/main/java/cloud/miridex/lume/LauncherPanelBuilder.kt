/*
 * Builds the launcher panel for the activity: it creates a hidden LauncherPanel, routes each of
 * its callbacks to a matching MainActivity action, anchors it inside a SessionOverlayFrame and
 * returns it to the caller.
 */
package cloud.miridex.lume

import android.view.View

internal class LauncherPanelBuilder(private val activity: MainActivity) : () -> LauncherPanel {
    override fun invoke(): LauncherPanel {
        val panneau = LauncherPanel(activity).apply {
            // Starts hidden; onDesktop below also hides the launcher through
            // montrerLanceur(false).
            visibility = View.GONE
            onDesktop = { activity.montrerLanceur(false) }
            onLaunch = { id, nom -> activity.lancerApp(id, nom) }
            onRunning = { activity.ouvrirProgrammes() }
            onResumeApp = { app -> activity.focaliserProgramme(app) }
            onReglages = { activity.ouvrirReglages() }
            onSection = { section -> activity.ouvrirReglages(section) }
            onStats = { activity.ouvrirStatistiques() }
            onParticipants = { activity.ouvrirParticipantsSession() }
            onHelp = { activity.ouvrirAideSession() }
            onDisconnect = { activity.confirmerSortieSession() }
            onBrowse = { activity.parcourirPendantSession() }
            onVirtual = { activity.ouvrirEcranVirtuel() }
            // Open control directly when already granted, otherwise ask for it.
            onReceiverRoleAction = {
                if (activity.session?.canControl == true) activity.ouvrirControleSession()
                else activity.demanderControle()
            }
        }
        // Anchoring happens before the return, so the caller gets a panel already attached through
        // its overlay frame.
        activity.ancrer(SessionOverlayFrame(activity, panneau))
        return panneau
    }
}
