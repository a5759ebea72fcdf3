/*
 * Handles the result of launching an app on the PC. It first checks that the current session still
 * has control. On success it may record the launch as recent, sets the session usage and app
 * identity from the id, and reloads the session profile with them. It then hides the action panel
 * and launcher and restarts on the screen the launch returned, or on the current screen if none
 * came back. On failure it shows an error message instead.
 */
package cloud.miridex.lume

import android.view.View

/** Traite le résultat du lancement d'une application sur le PC. */
internal class LancerAppResult(
    private val activity: MainActivity,
    private val cible: ConnectionTarget,
    private val id: String,
    private val nom: String,
    private val recentOwner: String?,
    private val recentHost: String?,
) : (Result<Int?>) -> Unit {
    override fun invoke(result: Result<Int?>) {
        // This check runs before the result is looked at. If the session is gone or can't control
        // the PC, even a successful launch ends with this message and the stream is left as it is.
        activity.session?.takeIf { it.canControl } ?: run {
            activity.sessionActionPanel.operationFailed(
                "Le contrôle du PC n’est plus confirmé. L’application a peut-être été ouverte, mais Lume ne change pas de flux.",
            )
            return
        }
        result.fold(
            onSuccess = { écran ->
                DiagLog.add("lanceur: $id lancé, écran=${écran ?: "inchangé"}")
                if (recentHost != null && activity.cloud.isLoggedIn && activity.cloud.email == recentOwner &&
                    activity.activeCloudDevice?.id == recentHost && !activity.proSessionActive &&
                    activity.activeFriendInviteId == null
                ) {
                    // The launch is recorded only when the same logged-in account and the same
                    // active cloud device started it, with no pro session and no friend invite
                    // active.
                    activity.recentLaunchStore.recordConfirmed(recentOwner, recentHost, id, nom)
                }
                activity.prendreUsageDuLancement(id)
                activity.chargerProfilSession(
                    cible,
                    activity.sessionUsage,
                    activity.sessionApplicationIdentity,
                )
                activity.sessionActionVisible = false
                activity.sessionActionPanel.visibility = View.GONE
                activity.montrerLanceur(false)
                activity.relancerSurEcran(écran ?: activity.ecranCourant)
            },
            onFailure = { cause ->
                activity.sessionActionPanel.operationFailed(
                    MessageErreur.pour(activity, cause, "lancer cette application"),
                )
                DiagLog.add("lanceur: résultat non confirmé (${cause.javaClass.simpleName})")
            },
        )
    }
}

/**
 * Usage et application d'un lancement : le bureau en Bureau, toute autre application en Jeu avec
 * elle pour identité ; le profil sera relu pour eux.
 */
internal fun MainActivity.prendreUsageDuLancement(id: String) {
    // The id "desktop" gives DESKTOP with no app identity. Any other id, for example "x", gives
    // GAME with identity "x". In both cases the preference scope is reset.
    sessionUsage = if (id == "desktop") NativeSessionUsage.DESKTOP else NativeSessionUsage.GAME
    sessionApplicationIdentity = id.takeIf { it != "desktop" }
    sessionPreferenceScope = null
}
