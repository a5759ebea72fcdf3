package cloud.miridex.lume

/**
 * Action callback that delegates directly to the activity's ouvrirConfigurationWakeBeacon.
 */
internal class OpenWakeBeaconConfigAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.ouvrirConfigurationWakeBeacon()
}
