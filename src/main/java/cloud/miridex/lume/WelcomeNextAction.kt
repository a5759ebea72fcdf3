package cloud.miridex.lume

import android.view.View

internal class WelcomeNextAction(private val activity: MainActivity, private val panel: WelcomePanel) : () -> Unit {
    override fun invoke() {
        // The flag is cleared first, so the next Next goes to the login page.
        if (activity.welcomeFromPairing) {
            // Accueil ouvert depuis l'appairage : on revient sur le panneau d'appairage.
            activity.welcomeFromPairing = false
            panel.visibility = View.GONE
            activity.pairingPanel.visibility = View.VISIBLE
            // Keeps the pairing panel drawn above any sibling it overlaps.
            activity.pairingPanel.bringToFront()
        } else {
            // Bienvenue → écran de connexion.
            panel.showPage(WelcomePage.LOGIN)
        }
    }
}
