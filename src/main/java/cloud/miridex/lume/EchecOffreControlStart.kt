/*
 * When the failed offer is still current for its campaign owner, switches the engine to the
 * spectator role and restarts the session with the originally requested compatibility.
 */
package cloud.miridex.lume

internal class EchecOffreControlStart(
    private val activity: MainActivity,
    private val owner: LabCampaignContext?,
    private val cible: cloud.miridex.lume.ConnectionTarget,
    private val requested: CompatibilityRequest,
    private val monitor: Int?,
    private val engine: WebRtcSession
) : () -> Unit {
    override fun invoke() {
        if (MainActivity.gererEchecOffreCurrent(activity, owner)) {
            engine.prepareReceiverRole(NativeReceiverRole.SPECTATOR)
            // The activity's current target takes precedence, and the captured target is used only
            // when that is null.
            activity.startSession(
                activity.target ?: cible,
                "Connexion puis demande de contrôle…",
                requested,
                monitor,
                true
            )
        }
    }
}
