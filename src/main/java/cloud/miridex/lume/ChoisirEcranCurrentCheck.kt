/*
 * Wraps MainActivity.choisirEcranCurrent as a no-argument Boolean check bound to this activity,
 * target and generation.
 */
package cloud.miridex.lume

internal class ChoisirEcranCurrentCheck(
    private val activity: MainActivity,
    private val target: ConnectionTarget,
    private val generation: Long,
) : () -> Boolean {
    override fun invoke(): Boolean = MainActivity.choisirEcranCurrent(activity, target, generation)
}
