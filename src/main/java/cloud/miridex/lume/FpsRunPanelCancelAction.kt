package cloud.miridex.lume

/** Action du panneau Labo : annule le test FPS en cours, s'il existe. */
internal class FpsRunPanelCancelAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Does nothing when no FPS test exists.
     */
    override fun invoke() { activity.fpsTest?.cancel() }
}
