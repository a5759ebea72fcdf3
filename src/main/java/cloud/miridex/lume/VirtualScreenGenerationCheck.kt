package cloud.miridex.lume

/** Vérifie que la génération, la cible et l'état d'arrêt n'ont pas changé pendant la lecture de l'écran virtuel. */
internal class VirtualScreenGenerationCheck(
    private val generation: Long,
    private val activity: MainActivity,
    private val cible: ConnectionTarget,
) : () -> Boolean {

    /**
     * All three must still match the values captured at construction; any single change makes this
     * false.
     */
    override fun invoke(): Boolean =
        generation == activity.sessionUiGeneration &&
            activity.target == cible &&
            !activity.userStopped
}
