package cloud.miridex.lume

import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

/**
 * Consulte [WebRtcSession.hostIdentityFor] et ne tombe sur [SignalingClient.fetchMultiReceiverSupport]
 * que si aucune identité d'hôte n'est encore connue. Si ce fallback échoue, le gate reste fermé.
 */
internal suspend fun rafraichirSupportMultiRecepteur(
    engine: WebRtcSession, cible: ConnectionTarget, activity: MainActivity, snapshot: LabCampaignContext,
) {
    // Single place where the verdict is applied; both the host-identity path and the network
    // fallback end here.
    fun trancher(webrtcMultiReceiver: Boolean) {
        // Abandon, profil différent ou nouvelle session : le résultat ne doit ni réveiller
        // le polling ni relancer la demande de contrôle.
        if (activity.userStopped || !snapshot.matches(
                activity.session, activity.target, activity.activeCloudDevice?.id,
                activity.sessionUiGeneration, activity.loginGeneration,
            )) return
        // Set only after the snapshot check, so a stale answer never overwrites the flag of a
        // newer session.
        activity.multiReceiverSupported = webrtcMultiReceiver
        DiagLog.add(
            "multi-recepteur: gate Helio=${
                when (webrtcMultiReceiver) {
                    true -> "ON"; false -> "off"
                }
            }",
        )
        // Lanceur visible : on le recharge pour refléter le nouveau gate.
        if (activity.launcher.visibility == android.view.View.VISIBLE) activity.chargerLanceur()
        // true starts polling before asking for control; false stops polling and drops any pending
        // control request.
        when (webrtcMultiReceiver) {
            true -> {
                activity.demarrerPollingControle()
                activity.demanderControleApresConnexion()
            }
            false -> {
                activity.arreterPollingControle()
                // Une commande déjà en attente : on la retire et on prévient l'utilisateur.
                if (activity.controlAfterConnect != null) {
                    activity.controlAfterConnect = null
                    Toast.makeText(
                        activity,
                        "Le transfert n’est pas disponible sur ce PC. Ferme la connexion sur l’autre appareil avant de réessayer.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    // A known host identity wins; the network fetch below runs only when this is null.
    val identite = engine.hostIdentityFor(cible)
    if (identite != null) {
        trancher(identite.webrtcMultiReceiver)
        return
    }
    // Starts false so any failure of the fetch (other than cancellation) leaves the gate closed.
    var webrtcMultiReceiver = false
    try {
        webrtcMultiReceiver = activity.signaling.fetchMultiReceiverSupport(cible)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        DiagLog.add("multi-recepteur: status indisponible — ${e.message}")
    }
    trancher(webrtcMultiReceiver)
}
