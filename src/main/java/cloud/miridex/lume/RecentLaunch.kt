/*
 * Holds one recent launch: host id, app id, name and timestamp.
 */
package cloud.miridex.lume

data class RecentLaunch(val hostId: String, val appId: String, val name: String, val at: Long)
