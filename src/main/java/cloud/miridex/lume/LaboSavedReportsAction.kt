/*
 * Lab action that shows the activity's saved native reports.
 */
package cloud.miridex.lume

internal class LaboSavedReportsAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.afficherRapportsNatifs()
    }
}
