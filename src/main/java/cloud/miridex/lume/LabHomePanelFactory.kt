/*
 * Builds the lab home panel hidden, wires its action handler to the panel itself, and anchors it
 * to the activity.
 */
package cloud.miridex.lume

import android.view.View

internal class LabHomePanelFactory(
    private val activity: MainActivity
) : () -> LabHomePanel {
    override fun invoke(): LabHomePanel {
        val panel = LabHomePanel(activity).apply {
            visibility = View.GONE
            action = LabHomeActionHandler(activity, this)
        }
        activity.ancrer(panel)
        return panel
    }
}
