/*
 * Builds a hidden PreparationPanel whose cancel abandons the action session, then passes it to
 * MainActivity.ancrer before returning it.
 */
package cloud.miridex.lume

import android.view.View

internal class PreparationPanelFactory(private val activity: MainActivity) : () -> PreparationPanel {
    override fun invoke(): PreparationPanel = PreparationPanel(activity).apply {
        visibility = View.GONE
        onCancel = AbandonnerActionSessionAction(activity)
        activity.ancrer(this)
    }
}
