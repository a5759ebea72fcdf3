/*
 * Handles a name submitted from the host rename dialog. It launches one background rename through
 * the cloud account, then updates the cached devices and redraws the PC list, personal shell and
 * session banner. A generation number and owner email, captured earlier, gate every step.
 */
package cloud.miridex.lume

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal class RenameDeviceCallback(
    private val activity: MainActivity,
    private val generation: Long,
    private val ownerEmail: String,
    private val dialog: Ref.ObjectRef<HostRenameDialog?>,
    private val device: CloudDevice,
) : (String) -> Unit {
    override fun invoke(name: String) {
        // Refuses while another rename runs, or when the dialog's generation, login state or
        // account email no longer match; the dialog is told it failed.
        if (activity.renameJob?.isActive == true || generation != activity.renameGeneration || !activity.cloud.isLoggedIn() || activity.cloud.email != ownerEmail) {
            dialog.element!!.failure()
            return
        }
        // The job is stored so that later submissions see it as running.
        activity.renameJob = activity.lifecycleScope.launch {
            try {
                val renamed = renameHostConfirmed(
                    hostId = device.id,
                    rawName = name,
                    discover = { activity.cloud.discover() },
                    rename = { hostId, newName -> activity.cloud.renameDevice(hostId, newName) },
                )
                // Drop the result if this rename was superseded or the account changed meanwhile.
                if (!isActive || generation != activity.renameGeneration || !activity.cloud.isLoggedIn() || activity.cloud.email != ownerEmail) return@launch
                // Cancels any device load in flight and bumps its generation, so an older list
                // fetch cannot overwrite the new name.
                activity.devicesLoadJob?.cancel()
                activity.devicesLoadGeneration += 1
                activity.devices = activity.devices.map { if (it.id == renamed.id) it.copy(name = renamed.name) else it }
                activity.activeCloudDevice = activity.activeCloudDevice?.let { if (it.id == renamed.id) it.copy(name = renamed.name) else it }
                activity.pcs.afficher(
                    activity.devices,
                    activity.cloud.email,
                    activity.wakeBeacons,
                    activity.wakeBeaconLoadFailed,
                    activity.accountCapabilities,
                )
                activity.personalShell.afficher(
                    activity.devices,
                    activity.personalShell.navigation.selectedHostId,
                    activity.accountCapabilities,
                )
                activity.actualiserBandeauSession()
                // An open dialog reports success itself; if it was closed, a toast confirms
                // instead.
                if (dialog.element!!.isShowing) dialog.element!!.success() else Toast.makeText(activity, "Nom du PC enregistré.", Toast.LENGTH_LONG).show()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Failure is shown only if the same gate still passes; otherwise the error is
                // dropped silently.
                if (isActive && generation == activity.renameGeneration && activity.cloud.isLoggedIn() && activity.cloud.email == ownerEmail) {
                    if (dialog.element!!.isShowing) dialog.element!!.failure() else Toast.makeText(
                        activity,
                        "Renommage non confirmé. Actualise Mes PC pour vérifier.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } finally {
                // Clears the job slot only if no newer rename generation has started.
                if (generation == activity.renameGeneration) activity.renameJob = null
            }
        }
    }
}
