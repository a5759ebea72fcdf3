/*
 * Statistics for one window of intervals, in milliseconds apart from count and fps.
 */
package cloud.miridex.lume

data class AndroidFrameCadenceSummary(
    val count: Int,
    val fps: Double,
    val p50Ms: Double,
    val p95Ms: Double,
    val p99Ms: Double,
    val maxMs: Double,
    val lateThresholdMs: Double,
    val lateCount: Int,
)
