/*
 * Hides the settings panel and opens the virtual screen, but only when the current session can
 * take control.
 */
package cloud.miridex.lume

import android.view.View

internal class EcranVirtuel(private val activity: MainActivity, private val panel: SettingsPanel) : () -> Unit {
    override fun invoke() {
        // A null session or one without control leaves the panel as it is.
        if (activity.session?.canControl == true) {
            panel.visibility = View.GONE
            activity.ouvrirEcranVirtuel(true)
        }
    }
}
