/*
 * Callback with no arguments that only calls the activity's gererTotpPro.
 */
package cloud.miridex.lume

internal class ProPanelTotpAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.gererTotpPro()
    }
}
