/*
 * This callback is bound to one device and forwards it to ouvrirReveil on the activity.
 */
package cloud.miridex.lume

internal class MainActivityOuvrirReveil(private val activity: MainActivity, private val device: CloudDevice) : () -> Unit {
    override fun invoke() = activity.ouvrirReveil(device)
}
