/*
 * Callback with the same route guard that closes the detail and selects the host. It then renders
 * both home and library before calling panel.navigate to show the library.
 */
package cloud.miridex.lume

class PersonalShellPanelDetailBack(
    private val host: CloudDevice?,
    private val panel: PersonalShellPanel,
    private val route: PersonalDetailRoute
) : () -> Unit {
    override fun invoke() {
        val currentRoute = panel.detailRoute
        if (host == null || currentRoute != route) return
        panel.closeDetail(false)
        if (panel.navigation.select(host.id)) panel.resetCatalog()
        panel.onSelect?.invoke(host.id)
        panel.renderHome()
        panel.renderLibrary()
        panel.navigate(PersonalRoot.LIBRARY)
    }
}
