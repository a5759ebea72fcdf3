/*
 * Builds a hidden RunningAppsPanel and routes its back, refresh, focus, close and open-desktop
 * callbacks to the matching MainActivity actions. It then anchors the panel with ancrer.
 */
package cloud.miridex.lume

import android.view.View

internal class RunningAppsPanelFactory(private val activity: MainActivity) : () -> RunningAppsPanel {
    override fun invoke(): RunningAppsPanel = RunningAppsPanel(activity).apply {
        visibility = View.GONE
        onBack = FermerProgrammesAction(activity)
        onRefresh = ChargerProgrammesAction(activity)
        onFocusApp = FocaliserProgrammeAction(activity)
        onCloseApp = ConfirmerFermetureProgrammeAction(activity)
        onOpenDesktop = OuvrirBureauAction(activity)
        activity.ancrer(this)
    }
}
