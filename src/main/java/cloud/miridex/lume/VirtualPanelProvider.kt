/*
 * Creates a hidden VirtualScreenPanel whose callbacks delegate to the activity, then anchors it
 * through ancrer. Closing hides the panel and shows the launcher with first steps allowed.
 */
package cloud.miridex.lume

import android.view.View

internal class VirtualPanelProvider(private val activity: MainActivity) :
    Function0<VirtualScreenPanel> {
    override fun invoke() = VirtualScreenPanel(activity).apply {
        visibility = View.GONE
        onJouer = { mode, cible, usage -> activity.jouerSurEcranVirtuel(mode, cible, usage) }
        onRendreBureau = { activity.rendreLeBureau() }
        onInstaller = { activity.installerEcranVirtuel() }
        // In second-screen usage, verification opens the virtual screen as DESKTOP_EXTEND, and in
        // any other usage as GAME_SOLO.
        onVerifier = {
            activity.ouvrirEcranVirtuel(
                usage = if (activity.sessionUsage == NativeSessionUsage.SECOND_SCREEN) {
                    VirtualDisplayUsage.DESKTOP_EXTEND
                } else {
                    VirtualDisplayUsage.GAME_SOLO
                }
            )
        }
        onFermer = { visibility = View.GONE; activity.montrerLanceur(autoriserPremiersPas = true) }
        activity.ancrer(this)
    }
}
