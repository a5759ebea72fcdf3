/*
 * Callback that calls the activity's chercherMaj.
 */
package cloud.miridex.lume

internal class CheckUpdateAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.chercherMaj()
}
