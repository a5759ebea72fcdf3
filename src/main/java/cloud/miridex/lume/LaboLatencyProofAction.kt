/*
 * Forwards a measured latency value to the activity to record as proof.
 */
package cloud.miridex.lume

internal class LaboLatencyProofAction(
    private val activity: MainActivity
) : (Double) -> Unit {
    override fun invoke(latency: Double) {
        activity.enregistrerPreuveLatence(latency)
    }
}
