/*
 * Builds the account help panel, hidden, and routes each action to the activity's navigation. It
 * then anchors the panel in the activity. Diagnostics and settings set a return-to-utility flag
 * and hide the panel before opening their screen. Closing help brings the pairing panel back when
 * help was opened from pairing.
 */
package cloud.miridex.lume

import android.view.View

internal class AccountHelpFactory(private val activity: MainActivity) : () -> AccountHelpPanel {
    override fun invoke(): AccountHelpPanel = AccountHelpPanel(activity).apply {
        visibility = View.GONE
        onClose = { fermer() }
        onAction = { action ->
            when (action) {
                AccountAction.REFRESH_ACCESS -> activity.actualiserAccesCompte()
                AccountAction.DIAGNOSTICS -> {
                    activity.labReturnToUtility = true
                    visibility = View.GONE
                    activity.ouvrirLabo()
                }
                AccountAction.SETTINGS -> {
                    activity.settingsReturnToUtility = true
                    visibility = View.GONE
                    // Session settings open at the panel's suggested section only when help came
                    // from a session that still has a target. Otherwise device settings open.
                    if (activity.utilityFromSession && activity.target != null) activity.ouvrirReglages(activity.accountHelp.suggestedSettingsSection)
                    else activity.ouvrirReglagesAppareil()
                }
                AccountAction.UPDATE -> activity.chercherMaj()
                // From pairing, help closes and the pairing panel shows its code. From a session,
                // nothing happens. Otherwise pairing opens.
                AccountAction.PAIR -> if (activity.utilityFromPairing) {
                    fermer()
                    activity.pairingPanel.showCode()
                } else if (!activity.utilityFromSession) {
                    activity.ouvrirAppairage()
                }
                AccountAction.FRIENDS -> activity.ouvrirLumeFriends()
                AccountAction.PRO -> {
                    activity.fermerCompteAide()
                    activity.ouvrirLumePro()
                }
                AccountAction.LOGOUT -> activity.logoutExplicitly()
                else -> Unit
            }
        }
        activity.ancrer(this)
    }

    /** Closes help; help opened from pairing gives back the pairing panel, on top, with its code. */
    private fun fermer() {
        // The flag is read before closing help, so the check uses the state help was opened with.
        val fromPairing = activity.utilityFromPairing
        activity.fermerCompteAide()
        if (fromPairing) activity.pairingPanel.apply { visibility = View.VISIBLE; bringToFront() }
    }
}
