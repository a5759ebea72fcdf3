/*
 * Holds one reading of a cadence source: attachment, event count, age, summary.
 */
package cloud.miridex.lume

data class AndroidPresentationCadenceSnapshot(
    val source: String,
    val attached: Boolean,
    val eventCount: Long,
    val ageMs: Long?,
    val summary: AndroidFrameCadenceSummary?
)
