/*
 * Hides the settings panel and the launcher, then relaunches the stream on the activity's current
 * screen.
 */
package cloud.miridex.lume

import android.view.View

internal class RelancerEcran(private val panel: SettingsPanel, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        panel.visibility = View.GONE
        activity.montrerLanceur(false)
        activity.relancerSurEcran(activity.ecranCourant)
    }
}
