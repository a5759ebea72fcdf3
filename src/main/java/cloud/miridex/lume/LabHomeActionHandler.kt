/*
 * Dispatches the lab home panel's action strings to activity operations; an unknown string is
 * ignored because the when has no else branch.
 */
package cloud.miridex.lume

import android.view.View

internal class LabHomeActionHandler(
    private val activity: MainActivity,
    private val panel: LabHomePanel
) : (String) -> Unit {
    override fun invoke(action: String) {
        when (action) {
            "report" -> activity.ouvrirRapportManuel()
            "connection" -> activity.lancerTestConnexion(
                LabConnectionReportCallback(activity)
            )
            "advanced" -> {
                // Hides this home panel before showing the advanced lab view, then brings that
                // view to the front and gives it focus.
                panel.visibility = View.GONE
                activity.labo.afficher()
                activity.labo.visibility = View.VISIBLE
                activity.labo.bringToFront()
                activity.labo.donnerLeFocus()
            }
            "mf" -> activity.proposerTestMatteo7()
            "fps" -> activity.labo.onSequenceFps?.invoke()
            "back" -> activity.fermerLabo()
            "stop" -> {
                // Stop cancels the lab read job and the FPS test when they exist, then ends the
                // native latency campaign.
                activity.labReadJob?.cancel()
                activity.fpsTest?.cancel()
                activity.arreterCampagneLatenceNative()
            }
            "pacer" -> activity.proposerPacerLabo()
            "saved" -> activity.afficherRapportsNatifs()
            "stats" -> activity.ouvrirStatistiques(true)
            "controller" ->
                activity.run {
                    // Disarms the controller tester before opening the gamepad settings.
                    testeurManette.desarmer()
                    gamepadSettings.open()
                }
        }
    }
}
