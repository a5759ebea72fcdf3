/*
 * Stores the received Pro fleet page as the activity snapshot, merged into the earlier base when
 * one is given, then redraws the panel with the account's capability flags.
 */
package cloud.miridex.lume

/** Fusionne la page Pro reçue avec la base puis rafraîchit le panneau. */
internal class ProFleetPageHandler(
    private val activity: MainActivity,
    private val base: ProFleet?,
) : (ProFleet) -> Unit {

    override fun invoke(page: ProFleet) {
        // With a null base the page replaces the snapshot outright, so it acts as a first page.
        activity.proFleetSnapshot = if (base != null) mergeProFleetPages(base, page) else page
        val fleet = requireNotNull(activity.proFleetSnapshot)
        activity.proPanel.showFleet(
            fleet,
            activity.accountCapabilities.proClipboardRevokeAvailable,
            activity.accountCapabilities.wolAvailable,
            activity.accountCapabilities.proTotpAvailable,
            activity.accountCapabilities.proTotpEnrolled,
        )
    }
}
