package cloud.miridex.lume

/** Actions du panneau Pro, déléguées à l'activité. */
internal class ProPanelCloseAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.fermerLumePro()
    }
}
