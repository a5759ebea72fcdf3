/*
 * Bootstrap action that loads the device list, showing cached devices first.
 */
package cloud.miridex.lume

internal class BootstrapLoadDevicesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.loadDevices(showCachedFirst = true)
}
