/*
 * Holds a success flag plus nullable device, monitor, lance and active-session details.
 */
package cloud.miridex.lume

internal data class VirtualPlayResult(
    val ok: Boolean,
    val device: String?,
    val monitor: Int?,
    val lance: String?,
    val activeSession: VirtualActiveSession? = null,
)
