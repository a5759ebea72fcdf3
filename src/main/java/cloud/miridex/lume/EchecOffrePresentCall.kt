/*
 * Hands the failed offer to the activity's presentation handler later, capturing the reason,
 * requested compatibility, owner, engine, target, monitor and return flag so it needs no
 * arguments.
 */
package cloud.miridex.lume

internal class EchecOffrePresentCall(
    private val returnToSession: Boolean,
    private val activity: MainActivity,
    private val reason: CompatibilityReason,
    private val requested: CompatibilityRequest,
    private val owner: LabCampaignContext?,
    private val engine: WebRtcSession,
    private val cible: cloud.miridex.lume.ConnectionTarget,
    private val monitor: Int?
) : () -> Unit {
    override fun invoke() {
        MainActivity.gererEchecOffrePresent(
            activity, reason, requested, owner, engine, cible,
            monitor, returnToSession,
        )
    }
}
