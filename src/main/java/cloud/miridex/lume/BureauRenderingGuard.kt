/*
 * Tells whether rendering tied to one UI generation and target is still current and not stopped by
 * the user.
 */
package cloud.miridex.lume

private class BureauRenderingGuard(
    private val generation: Long,
    private val activity: MainActivity,
    private val cible: ConnectionTarget,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return generation == activity.sessionUiGeneration &&
            activity.target == cible &&
            !activity.userStopped
    }
}
