/*
 * Returns true only when several checks all pass: the run matches the current HUD run, matteo7 is
 * inactive, the campaign job is active, and the key matches campaignEvidenceKey.
 * enregistrerPreuveLatence must then also accept the timestamp.
 */
package cloud.miridex.lume

internal class CampaignEvidenceHandler(private val activity: MainActivity) : (String, String, Double) -> Boolean {
    /**
     * The checks short-circuit, so the evidence is recorded only after every earlier check passes.
     * A null job counts as inactive.
     */
    override fun invoke(run: String, key: String, capturedAtMs: Double): Boolean =
        run == activity.campaignHudRun && !activity.matteo7Active && activity.campagneLatenceJob?.isActive == true &&
            key == activity.campaignEvidenceKey() &&
            activity.enregistrerPreuveLatence(capturedAtMs)
}
