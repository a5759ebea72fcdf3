/*
 * Callback that acts only while its detail route is still open. It closes the detail, selects the
 * host and resets the catalog only if the selection changed. Then it switches to the library,
 * renders it and requests the catalog.
 */
package cloud.miridex.lume

class PersonalShellPanelDetailApplications(
    private val host: CloudDevice?,
    private val panel: PersonalShellPanel,
    private val route: PersonalDetailRoute
) : () -> Unit {
    override fun invoke() {
        val currentRoute = panel.detailRoute
        // A stale callback whose route was replaced does nothing.
        if (host == null || currentRoute != route) return
        panel.closeDetail(false)
        if (panel.navigation.select(host.id)) panel.resetCatalog()
        panel.onSelect?.invoke(host.id)
        panel.navigation.navigate(PersonalRoot.LIBRARY)
        panel.renderLibrary()
        panel.updateRoot()
        panel.requestCatalog()
    }
}
