/*
 * Passes the given device straight to the activity's configurerWakePro, returning nothing.
 */
package cloud.miridex.lume

internal class ProPanelWakeAction(private val activity: MainActivity) : (ProDevice) -> Unit {
    override fun invoke(device: ProDevice) {
        activity.configurerWakePro(device)
    }
}
