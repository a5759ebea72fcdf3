/*
 * Forwards a device and its client list to the activity's classerMachinePro.
 */
package cloud.miridex.lume

internal class ProPanelMachineClassAction(private val activity: MainActivity) : (ProDevice, List<ProClient>) -> Unit {
    override fun invoke(device: ProDevice, clients: List<ProClient>) {
        activity.classerMachinePro(device, clients)
    }
}
