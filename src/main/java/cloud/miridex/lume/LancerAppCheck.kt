package cloud.miridex.lume

/** Vérifie que la session qui a lancé l'application est toujours la session courante. */
internal class LancerAppCheck(
    private val generation: Long,
    private val cible: ConnectionTarget,
    private val activity: MainActivity,
) : () -> Boolean {
    /**
     * True only while generation, target and stop flag still match the launch's values.
     */
    override fun invoke(): Boolean = generation == activity.sessionUiGeneration && activity.target == cible && !activity.userStopped
}
