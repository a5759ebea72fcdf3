/*
 * Removes a host's association with the signed-in account in a coroutine on the activity's
 * lifecycle scope, then purges that host from the device list, inventory cache, recent launches,
 * saved selection and last device. The generation and owner email captured at construction are
 * checked again before starting and after the network call, so results from an older request or
 * another account are dropped. A live session on the removed host is closed and the device views
 * are redrawn. The outcome goes to the dialog if it is still showing, otherwise to a toast.
 */
package cloud.miridex.lume

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class AssociationRemovalStarter(
    private val activity: MainActivity,
    private val generation: Long,
    private val ownerEmail: String,
    private val dialogRef: Ref.ObjectRef<cloud.miridex.lume.AssociationRemovalDialog>,
    private val cible: cloud.miridex.lume.CloudDevice
) : () -> Unit {
    override fun invoke() {
        // Refuses to start while another removal is running, or if the generation or the signed-in
        // account changed since this starter was built; the dialog reports failure instead.
        if (activity.associationJob?.isActive == true ||
            generation != activity.associationGeneration ||
            !activity.cloud.isLoggedIn ||
            activity.cloud.email != ownerEmail
        ) {
            dialogRef.element.failure(
                "Le contexte a changé. Ferme ce suivi et actualise Mes PC avant de recommencer.",
            )
            return
        }
        // The job is stored so the guard above can detect overlap, and the finally block clears
        // it.
        activity.associationJob = activity.lifecycleScope.launch {
            try {
                val result = removeHostAssociation(
                    cible.id,
                    { activity.cloud.discover() },
                    { hostId -> activity.cloud.revokeDevice(hostId) },
                )
                // The context may have changed during the suspend call, and a stale result leaves
                // all local state untouched.
                if (!isCurrentAssociation(this, generation, ownerEmail)) return@launch
                // Cancels the pending device load and advances its generation before the list is
                // filtered, which marks any earlier load as outdated.
                activity.devicesLoadJob?.cancel()
                activity.devicesLoadGeneration++
                activity.devices = activity.devices.filterNot { it.id == cible.id }
                activity.personalInventoryCache.remove(ownerEmail, cible.id)
                activity.recentLaunchStore.removeHost(ownerEmail, cible.id)
                activity.personalShell.showRecentLaunches(
                    activity.recentLaunchStore.read(ownerEmail),
                )
                activity.personalShell.associationRemoved(cible.id)
                val prefs = activity.getSharedPreferences("lume", Context.MODE_PRIVATE)
                // The saved selection is cleared only when it points at the removed host, so
                // another saved choice survives.
                if (prefs.getString("ui_selected_host", null) == cible.id) {
                    prefs.edit().remove("ui_selected_host").apply()
                }
                if (activity.cloud.lastDeviceId == cible.id) {
                    activity.cloud.lastDeviceId = null
                }
                // A session counts as live only when the active cloud device is this host and a
                // target is set, and it is closed before any message is shown.
                val sessionEnCours = activity.activeCloudDevice?.id == cible.id && activity.target != null
                if (sessionEnCours) activity.fermerConnexionLocale()
                // Any result other than REMOVED gets the message saying the host was already
                // absent and no new removal was sent.
                val message = when (result) {
                    AssociationRemovalResult.REMOVED ->
                        "Association retirée du compte. Le PC n’a pas été éteint."
                    else ->
                        "Ce PC n’est plus accessible dans l’inventaire de ton compte. Aucun nouveau retrait n’a été envoyé."
                }
                // With a live session, showDevices carries the message; otherwise the PC list and
                // personal shell are redrawn in place, keeping the navigation's selected host.
                if (sessionEnCours) activity.showDevices(message)
                if (!sessionEnCours) {
                    activity.pcs.selectedPcId = activity.personalShell.navigation.selectedHostId
                    activity.pcs.afficher(
                        activity.devices, activity.cloud.email,
                        activity.wakeBeacons, activity.wakeBeaconLoadFailed,
                        activity.accountCapabilities,
                    )
                    activity.personalShell.afficher(
                        activity.devices, activity.personalShell.navigation.selectedHostId,
                        activity.accountCapabilities,
                    )
                    activity.actualiserBandeauSession()
                }
                // If the dialog was dismissed meanwhile the message falls back to a toast;
                // otherwise the shell returns to the hosts root before showing success.
                if (dialogRef.element.isShowing) {
                    activity.personalShell.navigate(PersonalRoot.HOSTS)
                    dialogRef.element.success(message)
                } else Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic handler below does not report it as a
                // failed removal.
                throw e
            } catch (_: Exception) {
                // Failures are reported only for a request that is still current; the message
                // warns that the server may already have applied the removal.
                if (!isCurrentAssociation(this, generation, ownerEmail)) return@launch
                val message =
                    "Retrait non confirmé. Le PC est conservé dans la liste ; le serveur a peut-être reçu la demande. Réessaie pour vérifier son état avant tout nouvel envoi."
                if (dialogRef.element.isShowing) dialogRef.element.failure(message)
                else Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            } finally {
                // Only the latest generation clears the job field, so a newer removal's job is not
                // wiped when this one finishes.
                if (generation == activity.associationGeneration) activity.associationJob = null
            }
        }
    }

    // True while this removal is still the latest one and the same account is signed in.
    private fun isCurrentAssociation(scope: CoroutineScope, generation: Long, ownerEmail: String): Boolean =
        scope.isActive &&
            generation == activity.associationGeneration &&
            activity.cloud.isLoggedIn &&
            activity.cloud.email == ownerEmail

}
