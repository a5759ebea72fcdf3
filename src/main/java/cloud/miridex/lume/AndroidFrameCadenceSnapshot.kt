/*
 * Point-in-time view of a probe: event count, age and fresh summary.
 */
package cloud.miridex.lume

data class AndroidFrameCadenceSnapshot(
    val eventCount: Long,
    val ageMs: Long?,
    val summary: AndroidFrameCadenceSummary?,
)
