/*
 * Callback that calls the activity's connectManual.
 */
package cloud.miridex.lume

internal class ConnectManualAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.connectManual()
}
