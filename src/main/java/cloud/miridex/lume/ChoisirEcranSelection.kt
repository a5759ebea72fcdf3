/*
 * Fetches the target's current monitors and resolves the chosen monitor against that list.
 */
package cloud.miridex.lume

internal suspend fun resolveChoisirEcranSelection(
    selected: MonitorInfo,
    activity: MainActivity,
    target: ConnectionTarget,
): MonitorInfo = resolveDisplaySelection(
    selected,
    activity.signaling.fetchMonitors(target),
)
