/*
 * Creates the advanced video panel, hidden, and wraps it in a session overlay frame that is stored
 * on the activity and anchored. Auto confirms a default mode.
 */
package cloud.miridex.lume

import android.view.View

internal class AdvancedPanelFactory(private val activity: MainActivity) : () -> AdvancedVideoPanel {
    override fun invoke(): AdvancedVideoPanel = AdvancedVideoPanel(activity).apply {
        visibility = View.GONE
        activity.advancedFrame = SessionOverlayFrame(activity, this)
        activity.ancrer(activity.advancedFrame!!)
        onBack = { activity.quitterQualiteAvancee() }
        onApply = { mode -> activity.confirmerQualiteAvancee(mode) }
        onAuto = { activity.confirmerQualiteAvancee(AdvancedVideoMode()) }
    }
}
