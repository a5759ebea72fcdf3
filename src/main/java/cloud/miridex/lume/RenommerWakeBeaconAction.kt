/*
 * Action that forwards a rename request for one wake beacon to the activity.
 */
package cloud.miridex.lume

internal class RenommerWakeBeaconAction(
    private val activity: MainActivity,
    private val beacon: WakeBeacon,
) : () -> Unit {
    override fun invoke() {
        activity.renommerWakeBeacon(beacon)
    }
}
