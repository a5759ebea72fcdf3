/*
 * Receives a profile write result and passes it to the profiles panel. On success, the panel gets
 * the resolution with one of two messages, picked by whether preferences was null (override
 * removed) or not (profile saved). On failure, the panel shows its failure state.
 */
package cloud.miridex.lume

internal class ProfilEcritCallback(
    private val activity: MainActivity,
    private val preferences: AndroidSessionPreferences?
) : (Result<AndroidProfileResolution>) -> Unit {
    override fun invoke(result: Result<AndroidProfileResolution>) {
        result.fold(
            onSuccess = { resolution ->
                activity.profilesPanel.loaded(
                    resolution,
                    if (preferences == null) "Surcharge supprimée. Le profil hérité ci-dessous sera chargé lors d’une prochaine session."
                    else "Profil enregistré pour les prochaines sessions. La session actuelle est inchangée."
                )
            },
            onFailure = { activity.profilesPanel.failure() }
        )
    }
}
