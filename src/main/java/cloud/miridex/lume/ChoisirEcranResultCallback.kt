/*
 * Handles a monitor selection result. On success it hides the session action panel, shows the
 * display offer message and restarts on the chosen monitor index. Otherwise it reports a failure
 * on the panel.
 */
package cloud.miridex.lume

import android.widget.LinearLayout
import android.widget.TextView

internal class ChoisirEcranResultCallback(
    private val activity: MainActivity,
) : (Result<MonitorInfo>) -> Unit {
    override fun invoke(result: Result<MonitorInfo>) {
        with(activity) {
        val commandResult = result
        val selection = result.getOrNull()
        // Both conditions must hold. Any other result shows the failure message.
        if (commandResult.exceptionOrNull() == null && selection != null) {
            sessionActionVisible = false
            sessionActionPanel.visibility = LinearLayout.GONE
            displayOfferState = DisplayOfferState(selection)
            reglages.displayMessage = displayOfferState?.message
            status.text = displayOfferState?.message
            status.visibility = TextView.VISIBLE
            // relancerSurEcran reports whether a restart began. Its callback later rebuilds the
            // offer with the regression flag and opens the display settings.
            val applying = relancerSurEcran(selection.index) { redemarrageSansRegression ->
                displayOfferState = DisplayOfferState(
                    selection,
                    redemarrageSansRegression,
                )
                ouvrirReglages(SettingsSection.DISPLAY)
            }
            // When no restart begins, the offer is stored with false and the settings open at
            // once.
            if (!applying) {
                displayOfferState = DisplayOfferState(selection, false)
                ouvrirReglages(SettingsSection.DISPLAY)
            }
        } else {
            sessionActionPanel.operationFailed(
                "Écran absent, modifié ou liste indisponible. Aucun changement de flux demandé ; reviens aux réglages et actualise.",
            )
        }
        }
    }
}
