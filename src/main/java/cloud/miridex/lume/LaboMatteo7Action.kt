/*
 * Lab action that forwards to the activity's Matteo7 test proposal.
 */
package cloud.miridex.lume

internal class LaboMatteo7Action(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.proposerTestMatteo7()
    }
}
