/*
 * Lab action that forwards to the activity's lab pacer proposal.
 */
package cloud.miridex.lume

internal class LaboPacerAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.proposerPacerLabo()
    }
}
