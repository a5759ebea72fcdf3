package cloud.miridex.lume

import android.view.View

/** Crée la barrière d'accueil, masquée, ancrée à l'activité et reliée à ses actions. */
internal class BootstrapPanelCreator(
    private val activity: MainActivity,
) : () -> BootstrapPanel {

    override fun invoke(): BootstrapPanel = BootstrapPanel(activity).apply {
        // Starts hidden, so anchoring it to the activity attaches it without showing it.
        visibility = View.GONE
        activity.ancrer(this)
        onRetry = BootstrapLoadDevicesAction(activity)
        onLocal = BootstrapQuitLocalAction(activity)
        onHelp = BootstrapLoginHelpAction(activity)
    }
}
