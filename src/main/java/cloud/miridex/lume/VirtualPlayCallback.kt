/*
 * Handles the outcome of a virtual display play request. Failures and unconfirmed plays are
 * reported on the session action panel, and a confirmed play marks the virtual screen active. If
 * the session can still be controlled, it hides the action and virtual panels, remembers the usage
 * from before the virtual screen once, loads a session profile for the new usage, and relaunches
 * on the returned monitor. Otherwise the screen exists, but no switch is requested.
 */
package cloud.miridex.lume

import android.view.View
import android.widget.Toast

/** Applies the virtual display play result to the action panel. */
internal class VirtualPlayCallback(
    private val activity: MainActivity,
    private val usage: VirtualDisplayUsage,
    private val cible: ConnectionTarget,
    private val application: String?
) : (Result<VirtualPlayResult>) -> Unit {
    override fun invoke(result: Result<VirtualPlayResult>) {
        result.onFailure { error ->
            activity.sessionActionPanel.operationFailed(
                // The creation checks (requireCreation) refuse with a text written for the user.
                (error as? IllegalStateException)?.message ?: MessageErreur.pour(activity, error, "démarrer l’écran virtuel")
            )
            // Returning here keeps getOrThrow below from rethrowing the failure.
            return
        }
        val play = result.getOrThrow()
        if (!play.ok) {
            activity.sessionActionPanel.operationFailed(
                "Helio n’a pas confirmé la création de l’écran. Vérifie son état avant une nouvelle demande."
            )
            return
        }
        DiagLog.add("écran virtuel: play device=${play.device} monitor=${play.monitor} lance=${play.lance}")
        activity.ecranVirtuelActif = true
        if (activity.session?.canControl == true) {
            activity.sessionActionVisible = false
            activity.sessionActionPanel.visibility = View.GONE
            activity.virtualPanel.visibility = View.GONE
            // Only the first virtual switch saves the prior usage and application, so a second
            // play keeps the original values to return to.
            if (activity.usageBeforeVirtual == null) {
                activity.usageBeforeVirtual = activity.sessionUsage
                activity.applicationBeforeVirtual = activity.sessionApplicationIdentity
            }
            // For example, DESKTOP_EXTEND maps to SECOND_SCREEN, and any other usage, such as
            // GAME_SOLO, maps to GAME.
            val nativeUsage = if (usage == VirtualDisplayUsage.DESKTOP_EXTEND) {
                NativeSessionUsage.SECOND_SCREEN
            } else {
                NativeSessionUsage.GAME
            }
            // The preference scope is cleared before the profile loads, and the application is
            // passed only for GAME_SOLO.
            activity.sessionPreferenceScope = null
            activity.chargerProfilSession(
                cible,
                nativeUsage,
                if (usage == VirtualDisplayUsage.GAME_SOLO) application else null
            )
            activity.montrerLanceur(false)
            if (play.monitor != null) {
                activity.relancerSurEcran(play.monitor)
            } else {
                // Monitor absent : l'écran de capture n'a pas été renvoyé,
                // l'utilisateur doit le choisir
                Toast.makeText(
                    activity,
                    "Écran virtuel prêt, mais l'écran de capture n'a pas été renvoyé — choisis-le dans les réglages si besoin.",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            activity.sessionActionPanel.operationFailed(
                "L’écran a été créé, mais le contrôle du PC n’est plus confirmé. Aucune bascule demandée."
            )
        }
    }
}
