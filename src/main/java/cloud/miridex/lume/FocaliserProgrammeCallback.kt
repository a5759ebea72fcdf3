/*
 * Handles Helio's reply to a request to bring a running window to the foreground. Success needs
 * both a true result and window commands still being authorized for the route. On success the
 * programs panel and launcher close and a long toast is shown.
 */
package cloud.miridex.lume

import android.widget.Toast

/** Résultat Helio de la demande de mise au premier plan d'une fenêtre. */
internal class FocaliserProgrammeCallback(
    private val activity: MainActivity,
    private val route: MainActivity.RunningRoute
) : (Result<Boolean>) -> Unit {
    override fun invoke(result: Result<Boolean>) {
        if (result.getOrNull() == true && activity.commandeFenetreAutorisee(route)) {
            activity.fermerProgrammes()
            activity.montrerLanceur(false)
            Toast.makeText(
                activity,
                "Fenêtre mise au premier plan selon Helio. La capture reste sur son écran actuel.",
                Toast.LENGTH_LONG
            )
                .show()
        } else { activity.runningAppsPanel.setControlAllowed(activity.commandeFenetreAutorisee(route))
            activity.runningAppsPanel.erreur(
                "Mise au premier plan non confirmée. Aucun nouveau programme n’a été lancé. Actualise les fenêtres."
            ) }
    }
}
