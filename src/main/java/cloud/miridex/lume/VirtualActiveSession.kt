/*
 * Carries a running virtual display session's id, usage, size, refresh rate, optional monitor and
 * optional client id.
 */
package cloud.miridex.lume

internal data class VirtualActiveSession(
    val sessionId: String,
    val usage: VirtualDisplayUsage,
    val width: Int,
    val height: Int,
    val refreshHz: Int,
    val monitor: Int?,
    val clientId: String? = null,
)
