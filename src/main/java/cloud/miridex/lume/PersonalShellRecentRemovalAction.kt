/*
 * Drops the selected host from recent launches for the current email, then reloads the panel's
 * list; with no selection it only reloads.
 */
package cloud.miridex.lume

internal class PersonalShellRecentRemovalAction(
    private val panel: PersonalShellPanel,
    private val activity: MainActivity
) : () -> Unit {

override fun invoke() {
        panel.navigation.selectedHostId?.let { activity.recentLaunchStore.removeHost(activity.cloud.email, it) }
        panel.showRecentLaunches(activity.recentLaunchStore.read(activity.cloud.email))
}
}
