/*
 * Applies a running-apps result to its panel. It sets whether window control is allowed for the
 * route, then shows the list or an error.
 */
package cloud.miridex.lume

internal class RunningAppsCallback(
    private val activity: MainActivity,
    private val route: MainActivity.RunningRoute,
) : (Result<List<RunningApp>>) -> Unit {
    override fun invoke(result: Result<List<RunningApp>>) {
        with(activity) {
        runningAppsPanel.setControlAllowed(commandeFenetreAutorisee(route))
        result
            .onSuccess(runningAppsPanel::afficher)
            .onFailure {
                // An AgentTropAncienException gets the update prompt, and any other failure gets
                // the generic retry message.
                runningAppsPanel.erreur(
                    if (it is AgentTropAncienException)
                        "Mets Helio à jour pour lire les fenêtres de ce PC."
                    else
                        "Lecture impossible. Les fenêtres éventuellement affichées ne sont plus actualisées. Réessaie.",
                )
            }
        }
    }
}
