/*
 * Builds a hidden pairing panel, binds its buttons to actions on the activity, and attaches it to
 * the activity before returning it.
 */
package cloud.miridex.lume

import android.view.View

internal class PairingPanelFactory(
    private val activity: MainActivity
) : () -> PairingPanel {

override fun invoke(): PairingPanel {
        val panel = PairingPanel(activity)
        panel.visibility = View.GONE
        panel.onClaim = MainActivityPairingSubmit(activity)
        panel.onScan = MainActivityPairingCamera(activity, panel)
        panel.onClose = MainActivityPairingDismiss(activity)
        panel.onViewDevices = MainActivityPairingClose(activity)
        // Records pairing as the help screen's origin, clears the session and login origin flags,
        // and hides this panel before help opens.
        panel.onHelp = {
            activity.utilityFromPairing = true
            activity.utilityFromSession = false; activity.utilityFromLogin = false
            panel.visibility = View.GONE; activity.accountHelp.openHelp(canGoBack = false)
            activity.montrerCompteAide()
        }
        // Clears pairingCodeInput, hides this panel and shows the login panel on its local page,
        // on top.
        panel.onLocal = {
            activity.welcomeFromPairing = true
            activity.pairingCodeInput = null
            panel.visibility = View.GONE
            activity.loginPanel.open(); activity.loginPanel.showPage(WelcomePage.LOCAL)
            activity.loginPanel.visibility = View.VISIBLE; activity.loginPanel.bringToFront()
        }
        activity.ancrer(panel)
        return panel
}
}
