/*
 * Turns frame intervals in milliseconds into a summary by dropping non-finite and negative values,
 * sorting, and reading nearest-rank percentiles; returns null if nothing remains.
 */
package cloud.miridex.lume

import kotlin.math.ceil

/** Calcul Android de la cadence de présentation à partir d'intervalles. */
object AndroidFrameCadenceMath {
    fun summarize(intervalsMs: List<Double>): AndroidFrameCadenceSummary? {
        val intervals = intervalsMs
            .filter { it.isFinite() && it >= 0.0 }
            .sorted()
        if (intervals.isEmpty()) return null

        val median = intervals.percentile(0.50)
        // Late means above 1.5 times the median, never below 25 ms: a 10 ms median still gives 25.
        val lateThreshold = maxOf(25.0, median * 1.5)
        val totalMs = intervals.sum()
        // All-zero intervals give 0 fps rather than dividing by zero.
        val fps = if (totalMs > 0.0) intervals.size * 1000.0 / totalMs else 0.0

        return AndroidFrameCadenceSummary(
            count = intervals.size,
            fps = fps,
            p50Ms = median,
            p95Ms = intervals.percentile(0.95),
            p99Ms = intervals.percentile(0.99),
            maxMs = intervals.last(),
            lateThresholdMs = lateThreshold,
            lateCount = intervals.count { it > lateThreshold },
        )
    }

    private fun List<Double>.percentile(quantile: Double): Double {
        // For 120 values, p95 is index ceil(114)-1 = 113.
        val index = (ceil(quantile * size).toInt() - 1).coerceIn(0, lastIndex)
        return this[index]
    }
}
