/*
 * Pairs the current monitor index with the list of available outputs.
 */
package cloud.miridex.lume

internal data class MonitorsResponse(val current: Int, val outputs: List<MonitorInfo>)
