/*
 * Keeps a bounded, uniformly random sample of finite latency values and answers percentile queries
 * from it; percentile sorts a fresh copy on each call, so queries never reorder the sample.
 */
package cloud.miridex.lume

import java.util.Random

internal class NativeLatencyReservoir(private val capacity: Int = 240) {
    private val values = ArrayList<Double>(capacity)
    /**
     * The fixed seed makes the replacement choices repeat identically across runs.
     */
    private val random = Random(24301L)
    var seen: Long = 0
        private set

    fun add(v: Double) {
        if (v.isInfinite() || v.isNaN()) return
        seen++
        if (values.size < capacity) {
            values.add(v)
        } else {
            // Reservoir sampling: the new value replaces a random slot with probability capacity / seen.
            val slot = random.nextLongBounded(seen)
            if (slot < capacity) values[slot.toInt()] = v
        }
    }

    fun median(): Double? = percentile(0.5)

    fun p05(): Double? = percentile(0.05)

    fun p95(): Double? = percentile(0.95)

    fun percentile(p: Double): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        // The index truncates: with 240 values, p95 is 0.95*239=227.05, which gives sorted[227].
        val idx = (p * (sorted.size - 1)).toInt().coerceIn(0, sorted.size - 1)
        return sorted[idx]
    }
}
