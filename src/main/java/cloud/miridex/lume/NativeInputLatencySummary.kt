/*
 * Immutable snapshot of input-event counters plus round-trip (ms) and host-dispatch (µs)
 * percentiles that default to null.
 */
package cloud.miridex.lume

data class NativeInputLatencySummary(
    val sent: Long = 0,
    val acknowledged: Long = 0,
    val expired: Long = 0,
    val pending: Int = 0,
    val capacitySkipped: Long = 0,
    val rttP50Ms: Double? = null,
    val rttP95Ms: Double? = null,
    val rttMaxMs: Double? = null,
    val hostDispatchP50Us: Long? = null,
    val hostDispatchP95Us: Long? = null,
    val hostDispatchMaxUs: Long? = null,
) {
    /**
     * Needs both a nonzero acknowledged count and a median RTT; counts alone never qualify.
     */
    val hasSamples: Boolean get() = acknowledged > 0 && rttP50Ms != null
}
