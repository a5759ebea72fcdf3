/*
 * Callback that calls the activity's connectLegacyManual.
 */
package cloud.miridex.lume

internal class ConnectLegacyAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.connectLegacyManual()
}
