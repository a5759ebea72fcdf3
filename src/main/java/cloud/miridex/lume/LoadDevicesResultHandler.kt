/*
 * Applies the main device-inventory result of a load. Stale results are dropped, the pending
 * slow-start callback is cleared, and authentication or account changes lead to the login screen.
 * A failure keeps whatever list it can, resets beacon and capability state, cancels detail and
 * catalog loads, then tells the user. A success stores the list, saves it to the per-account cache
 * and resets beacons and capabilities. bootTicket links the result to the bootstrap panel through
 * bootstrapState.
 */
package cloud.miridex.lume

import android.content.Context
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class LoadDevicesResultHandler(private val activity: MainActivity, private val account: String, private val showRoot: Boolean, private val bootstrap: Boolean, private val bootTicket: Ref.ObjectRef<Long?>, private val scope: CoroutineScope, private val generation: Long, private val accountGeneration: Long) : (Result<List<CloudDevice>>) -> Unit {
    override fun invoke(result: Result<List<CloudDevice>>) {
        if (!LoadDevicesBlock.isCurrent(scope, generation, activity, accountGeneration)) return
        // This runs before every later return, so the slow-start callback is removed even when the
        // result ends on the login screen.
        activity.bootstrapSlow?.let { activity.ui.removeCallbacks(it) }
        activity.bootstrapSlow = null
        val failure = result.exceptionOrNull()
        if (LoadDevicesBlock.rejectAuthentication(activity, failure)) return
        // The account may have changed or logged out while the request ran. In that case nothing
        // is applied to the new state.
        if (activity.cloud.email != account || !activity.cloud.isLoggedIn()) {
            activity.showLogin("Reconnecte-toi pour vérifier tes PC.")
            return
        }
        if (failure != null) {
            DiagLog.add("inventaire: actualisation indisponible ${failure.javaClass.simpleName}")
            // Garde la liste connue sans inventaire vérifié, sinon reprend le cache du compte.
            activity.devices = if (activity.devices.isNotEmpty()) {
                activity.devices.map { it.withoutVerifiedInventory() }
            } else {
                activity.personalInventoryCache.read(account)
            }
            activity.wakeBeacons = WakeBeaconInventory.unavailable()
            activity.wakeBeaconLoadFailed = true
            activity.accountCapabilities = AccountCapabilities()
            // The reset happens before any message, so the views drawn below see unavailable
            // beacons, default capabilities and no running detail or catalog load.
            activity.personalInformationJob?.cancel()
            activity.personalShell.cancelDetailLoad()
            activity.personalCatalogJob?.cancel()
            activity.personalShell.cancelCatalogLoad()
            // The branches are checked in order. A retained list wins over the bootstrap panel.
            // The panel shows the failure only while bootTicket is set and bootstrapState owns it.
            // Otherwise a root view is shown, or a toast when showRoot is false. Example: showRoot
            // false, empty cache and no ticket gives a toast.
            val retained = activity.devices.isNotEmpty()
            if (showRoot && retained) {
                activity.showDevices("Liste mémorisée · états non actualisés. Aucun lancement ni réveil avant actualisation.")
            } else if (bootstrap && bootTicket.element?.let(
                    activity.bootstrapState::owns
                ) == true
            ) {
                activity.bootstrapPanel.failed(inventoryFailureMessage(failure))
            } else if (showRoot) {
                activity.showDevices("Inventaire non actualisé. Réessaie depuis Mes PC.")
            } else {
                Toast.makeText(
                    activity,
                    "Inventaire non actualisé. Réessaie depuis Mes PC.",
                    Toast.LENGTH_LONG
                ).show()
            }
            // When showRoot is false, no showDevices call above runs, so the PC list and personal
            // shell are redrawn here with the degraded data.
            if (!showRoot) {
                activity.pcs.afficher(
                    activity.devices,
                    activity.cloud.email,
                    activity.wakeBeacons,
                    activity.wakeBeaconLoadFailed,
                    activity.accountCapabilities
                )
                activity.personalShell.afficher(
                    activity.devices,
                    activity.personalInventoryCache.selected(account),
                    activity.accountCapabilities
                )
            }
            return
        }
        activity.devices = result.getOrThrow()
        // The selection saved with the list comes first from a pending ui_selected_host
        // preference, then from the cache's current choice, then from the cloud's last device. The
        // preference is removed right after, so it is used once.
        val preferences = activity.getSharedPreferences("lume", Context.MODE_PRIVATE)
        activity.personalInventoryCache.save(
            account,
            activity.devices,
            preferences.getString("ui_selected_host", null)
                ?: activity.personalInventoryCache.selected(account)
                ?: activity.cloud.lastDeviceId
        )
        preferences.edit().remove("ui_selected_host").apply()
        // These are reset to defaults; the wake-beacon and capabilities handlers set them when
        // they publish.
        activity.wakeBeacons = WakeBeaconInventory.unavailable()
        activity.wakeBeaconLoadFailed = false
        activity.accountCapabilities = AccountCapabilities()
        // finish decides whether this ticket closes the bootstrap, and only then is the panel
        // cleared.
        if (bootTicket.element?.let(activity.bootstrapState::finish) == true) {
            activity.bootstrapPanel.clear()
        }
        // With no active session the device list is shown even when showRoot is false.
        if (showRoot || activity.session == null) activity.showDevices()
        activity.status.text = if (activity.devices.isEmpty()) {
            "Aucun PC appairé. Lance Helio puis ajoute son code ici."
        } else "${activity.devices.size} PC · choisis le PC à ouvrir"
    }
}
