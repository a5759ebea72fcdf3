/*
 * Callback that passes demarrerLancementPersonnel a PersonalLaunch built from the captured device
 * id, "desktop" and "Bureau".
 */
package cloud.miridex.lume

internal class OuvrirBureauPersonnelAction(private val activity: MainActivity, private val device: CloudDevice) : () -> Unit {
    override fun invoke() {
        activity.demarrerLancementPersonnel(
            PersonalLaunch(device.id, "desktop", "Bureau")
        )
    }
}
