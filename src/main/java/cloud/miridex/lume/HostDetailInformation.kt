/*
 * Holds one host's monitors and running apps, each list paired with an optional error message.
 */
package cloud.miridex.lume

internal data class HostDetailInformation(
    val monitors: List<MonitorInfo> = emptyList(),
    val activities: List<RunningApp> = emptyList(),
    val monitorError: String? = null,
    val activityError: String? = null,
)
