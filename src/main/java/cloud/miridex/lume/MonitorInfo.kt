/*
 * Describes one monitor; display kind, kill flag and capture identity default to UNKNOWN, false
 * and null.
 */
package cloud.miridex.lume

internal data class MonitorInfo(
    val index: Int,
    val name: String,
    val width: Int,
    val height: Int,
    val primary: Boolean,
    val displayKind: MonitorDisplayKind = MonitorDisplayKind.UNKNOWN,
    val canKill: Boolean = false,
    val captureIdentity: String? = null
)
