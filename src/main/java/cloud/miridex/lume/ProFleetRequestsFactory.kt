package cloud.miridex.lume

import android.view.View
import androidx.lifecycle.lifecycleScope

/**
 * Factory des requêtes de flotte Pro : cible = compte connecté et génération de
 * connexion ; la page n'appartient au Pro que si son panneau est ouvert et visible.
 */
internal class ProFleetRequestsFactory(private val activity: MainActivity) : () -> ProFleetRequests {
    override fun invoke(): ProFleetRequests {
        val activity = activity
        val fleet = ProFleetRequests(
            activity.lifecycleScope,
            {
                // The target needs only a login. Page ownership is checked separately and needs
                // the Pro panel opened and visible.
                if (activity.cloud.isLoggedIn()) activity.cloud.email to activity.loginGeneration else null
            },
            { activity.proPanelOpened && activity.proPanel.visibility == View.VISIBLE },
            { route, method, body -> activity.cloud.proFleet(route, method, body) },
        )
        return fleet
    }
}
