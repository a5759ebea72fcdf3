/*
 * Carries a wake request id, its delivered flag and an optional local MAC.
 */
package cloud.miridex.lume

internal data class WakeResult(
    val requestId: String,
    val delivered: Boolean,
    val localMac: String?,
)
