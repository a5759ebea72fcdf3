package cloud.miridex.lume

/** Action du bouton Retour du panneau Labo : referme le panneau et ramène au Labo. */
internal class FpsRunPanelBackAction(private val panel: LabRunPanel, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The panel is only hidden; this same instance stays attached to the content view.
        panel.visibility = android.view.View.GONE
        activity.ouvrirLabo()
    }
}
