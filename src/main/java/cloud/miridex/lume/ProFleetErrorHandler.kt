/*
 * Maps a fleet read failure to the Pro panel: a CloudException with status 401, 403 or 428 clears
 * the step-up and cached snapshot and asks for identity again, while any other error shows a
 * network message.
 */
package cloud.miridex.lume

/** Distingue l’expiration du sas d’un échec réseau sans afficher de secret. */
internal class ProFleetErrorHandler(
    private val activity: MainActivity,
) : (Exception) -> Unit {

    override fun invoke(error: Exception) {
        if (error is CloudException && error.status in setOf(401, 403, 428)) {
            activity.cloud.clearProStepUp()
            activity.proFleetSnapshot = null
            activity.proPanel.showLocked(
                "Accès au parc non autorisé ou sas expiré. Confirme à nouveau ton identité.",
            )
        } else {
            activity.proPanel.showError("Lecture du parc non confirmée. Vérifie le réseau puis réessaie.")
        }
    }
}
