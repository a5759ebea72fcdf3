/*
 * Shows the cadence lab test's title and description through the activity's lab confirmation,
 * passing the FPS sequence launch as the action to run.
 */
package cloud.miridex.lume

internal class LaboCadenceTestAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.confirmerTestLabo(
                "Cadence · 2 min 30",
                "60 → 30 → 60 → 30 → 60 i/s demandées. Helio peut refuser le changement. Une scène animée est nécessaire. Le retour aux réglages sera demandé, pas garanti sans acquittement.",
                { activity.lancerSequenceFps() }
            )
    }
}
