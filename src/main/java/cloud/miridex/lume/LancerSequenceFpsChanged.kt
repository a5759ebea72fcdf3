/*
 * Shows each FPS test state in the run panel, but only while the guard still reports the same
 * session.
 */
package cloud.miridex.lume

import android.view.View

internal class LancerSequenceFpsChanged(
    private val same: () -> Boolean,
    private val activity: MainActivity,
) : (FpsTestState) -> Unit {
    override fun invoke(state: FpsTestState) {
                if (same()) {
                    // Visibility is read before the panel is made visible, so the action gets
                    // focus only when the panel first appears, not on every update.
                    val wasHidden = activity.fpsRunPanel.visibility != View.VISIBLE
                    activity.fpsRunPanel.render(state)
                    activity.fpsRunPanel.visibility = View.VISIBLE
                    activity.fpsRunPanel.bringToFront()
                    if (wasHidden) activity.fpsRunPanel.focusAction()
                }
    }
}
