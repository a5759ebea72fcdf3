/*
 * Turns the outcome of a virtual screen read into panel state. A failure or lost control ends with
 * an error on the session action panel, while success hides that panel and shows the virtual
 * screen panel with focus. Control is rechecked only after a successful read, so a read that
 * completes after control was lost opens nothing.
 */
package cloud.miridex.lume

import android.view.View
import android.widget.Toast

/** Applique le résultat de la lecture de l'écran virtuel au panneau. */
internal class VirtualScreenResultHandler(
    private val activity: MainActivity,
    private val cible: ConnectionTarget,
    private val profile: DeviceProfile,
    private val adaptToDevice: Boolean,
    private val initialUsage: VirtualDisplayUsage,
) : (Result<Triple<VirtualDisplayInfo, List<LaunchTarget>?, VirtualOperation?>>) -> Unit {

    override fun invoke(result: Result<Triple<VirtualDisplayInfo, List<LaunchTarget>?, VirtualOperation?>>) {
        val error = result.exceptionOrNull()
        if (error != null) {
            // An outdated agent gets its own update message; other errors are worded by
            // MessageErreur.pour.
            activity.sessionActionPanel.operationFailed(
                if (error is AgentTropAncienException) "Écran virtuel indisponible : mets à jour Helio sur ton PC."
                else MessageErreur.pour(activity, error, "lire l’écran virtuel"),
            )
            return
        }

        val (state, catalog, pendingOperation) = result.getOrThrow()
        val currentSession = activity.session
        // This reads the session current now, not the one present when the read started.
        if (currentSession == null || !currentSession.canControl) {
            activity.sessionActionPanel.operationFailed(
                "Le contrôle du PC n’est plus confirmé. Aucun écran ne sera créé.",
            )
            return
        }

        activity.sessionActionVisible = false
        activity.sessionActionPanel.visibility = View.GONE
        activity.ecranVirtuelActif = state.activeSession != null
        activity.virtualPanel.afficher(
            state,
            catalog.orEmpty(),
            cible.hashCode().toString(),
            profile,
            adaptToDevice,
            initialUsage,
            pendingOperation?.note,
            pendingOperation?.blocksCreation == true,
        )
        // A null catalog means the read failed, which differs from an empty list; the toast makes
        // clear that no application was reported absent.
        if (catalog == null) {
            Toast.makeText(
                activity,
                "Catalogue non vérifié. Seul le bureau est proposé ; aucune application n’a été déclarée absente.",
                Toast.LENGTH_LONG,
            ).show()
        }
        activity.virtualPanel.visibility = View.VISIBLE
        activity.virtualPanel.donnerLeFocus()
    }
}
