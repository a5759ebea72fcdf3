/*
 * Callback with no arguments that only calls the activity's demanderSasPro.
 */
package cloud.miridex.lume

internal class ProPanelSasAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.demanderSasPro()
    }
}
