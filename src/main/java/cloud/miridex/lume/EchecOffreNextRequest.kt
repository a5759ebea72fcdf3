/*
 * Starts a new connection request with the next compatibility request, but only while the failed
 * offer is still current for its owner.
 */
package cloud.miridex.lume

internal class EchecOffreNextRequest(
    private val activity: MainActivity,
    private val owner: LabCampaignContext?,
    private val engine: WebRtcSession,
    private val cible: cloud.miridex.lume.ConnectionTarget,
    private val monitor: Int?
) : (CompatibilityRequest, Boolean) -> Unit {
    override fun invoke(next: CompatibilityRequest, lightFallback: Boolean) {
        if (MainActivity.gererEchecOffreCurrent(
                activity, owner,
            )
        ) {
            // The spectator role is prepared only for a light fallback; otherwise the engine's
            // receiver role is left as it is.
            if (lightFallback) engine.prepareReceiverRole(NativeReceiverRole.SPECTATOR)
            activity.startSession(
                activity.target ?: cible, "Nouvelle demande de connexion…", next, monitor,
            )
        }
    }
}
