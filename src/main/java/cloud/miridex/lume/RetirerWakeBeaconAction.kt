/*
 * Callback that removes the captured WakeBeacon through MainActivity.retirerWakeBeacon.
 */
package cloud.miridex.lume

internal class RetirerWakeBeaconAction(private val activity: MainActivity, private val beacon: WakeBeacon) : () -> Unit {
    override fun invoke() {
        activity.retirerWakeBeacon(beacon)
    }
}
