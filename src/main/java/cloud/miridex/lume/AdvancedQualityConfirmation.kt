/*
 * Settles a pending advanced video-mode change once its confirmation arrives, but only while the
 * activity still holds the same route object, target and engine and the user has not stopped; a
 * stale result changes nothing.
 */
package cloud.miridex.lume

internal class AdvancedQualityConfirmation(
    private val activity: MainActivity,
    private val route: MainActivity.AdvancedRoute,
    private val mode: AdvancedVideoMode,
) {
    suspend operator fun invoke(confirmed: Boolean) {
        if (
            activity.advancedRoute === route &&
            activity.target == route.target &&
            activity.session === route.engine &&
            !activity.userStopped
        ) {
            activity.advancedApplying = false
            route.generation = activity.sessionUiGeneration
            if (confirmed) {
                // Automatic mode is stored as null, any other mode as itself.
                activity.sessionAdvancedVideoMode = mode.takeUnless(AdvancedVideoMode::automatic)
                activity.advancedPanel.completed(mode)
            } else {
                activity.advancedPanel.failed(
                    "Changement non confirmé. Les derniers plafonds acceptés restent la référence ; vérifie le flux ou réessaie."
                )
            }
        }
    }
}
