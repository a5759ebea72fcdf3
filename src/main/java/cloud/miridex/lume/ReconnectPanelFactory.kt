package cloud.miridex.lume

import android.view.View

/** Crée le panneau de reconnexion masqué, l'ancre dans son cadre et publie ce cadre. */
internal class ReconnectPanelFactory(private val activity: MainActivity) : () -> ReconnectPanel {
    override fun invoke(): ReconnectPanel {
        val panel = ReconnectPanel(activity)
        panel.visibility = View.GONE
        val frame = SessionOverlayFrame(activity, panel)
        activity.ancrer(frame)
        // Anchored and published before returning, so callers already find reconnectFrame set.
        activity.reconnectFrame = frame
        return panel
    }
}
