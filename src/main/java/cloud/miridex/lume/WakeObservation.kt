/*
 * Immutable record of a wake attempt: optional device, optional request id, sent flag.
 */
package cloud.miridex.lume

internal data class WakeObservation(
    val device: CloudDevice?,
    val requestId: String?,
    val sent: Boolean,
)
