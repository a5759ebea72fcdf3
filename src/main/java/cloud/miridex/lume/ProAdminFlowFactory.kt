package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

/**
 * Factory de ProAdminFlow : la cible d'opération est le compte et la génération
 * de connexion, tant que le panneau Pro est ouvert et la session connectée.
 */
internal class ProAdminFlowFactory(private val activity: MainActivity) : () -> ProAdminFlow {
    override fun invoke(): ProAdminFlow {
        val activity = activity
        val flow = ProAdminFlow(
            activity,
            activity.lifecycleScope,
            CloudProAdminService(activity.cloud),
            {
                // No target, so no Pro operation, once the Pro panel is closed or the session is
                // logged out.
                if (activity.proPanelOpened && activity.cloud.isLoggedIn()) {
                    activity.cloud.email to activity.loginGeneration
                } else null
            },
            { activity.rafraichirDepuisFormulairePro() },
        )
        return flow
    }
}
