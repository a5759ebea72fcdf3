/*
 * Builds the activity's PreparationPanel on demand, with the panel starting hidden and its cancel
 * button routed to the activity's preparation cancel.
 */
package cloud.miridex.lume

import android.view.View

/** Factory lazy de PreparationPanel, masqué et ancré à la création. */
internal class LaunchPreparationPanelFactory(private val activity: MainActivity) : () -> PreparationPanel {
    override fun invoke(): PreparationPanel {
        val activity = activity
        val panel =
            PreparationPanel(activity).apply {
                visibility = View.GONE
                onCancel = {
                    activity.annulerPreparation()
                }
            }
        // The panel goes through ancrer before it is returned, so callers never get a panel that
        // skipped this step.
        activity.ancrer(panel)
        return panel
    }
}
