/*
 * Callback taking a PC id that stores the choice in the inventory cache for the current email and
 * on pcs, then redraws the PC list.
 */
package cloud.miridex.lume

/**
 * Sélection d'une machine dans la liste des PC.
 */
class PcSelector(
    private val activity: MainActivity,
) : (String) -> Unit {

    override fun invoke(id: String) {
        activity.personalInventoryCache.select(activity.cloud.email, id)
        activity.pcs.selectedPcId = id
        // The redraw runs after selectedPcId is set, so the list shows the new selection.
        activity.pcs.afficher(
            activity.devices,
            activity.cloud.email,
            activity.wakeBeacons,
            activity.wakeBeaconLoadFailed,
            activity.accountCapabilities,
        )
    }
}
