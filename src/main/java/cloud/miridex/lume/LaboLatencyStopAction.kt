/*
 * Lab action that ends the activity's native latency campaign.
 */
package cloud.miridex.lume

internal class LaboLatencyStopAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.arreterCampagneLatenceNative()
    }
}
