/*
 * Stops the native latency campaign only for the current HUD run, and only while the campaign owns
 * the session.
 */
package cloud.miridex.lume

internal class CampaignStopHandler(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(run: String) {
        if (run == activity.campaignHudRun && activity.campagneLatencePossedeSession()) {
            activity.arreterCampagneLatenceNative()
        }
    }
}
