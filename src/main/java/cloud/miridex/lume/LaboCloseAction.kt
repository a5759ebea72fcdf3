/*
 * Lab close action that hands straight over to the activity's fermerLabo.
 */
package cloud.miridex.lume

internal class LaboCloseAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.fermerLabo()
    }
}
