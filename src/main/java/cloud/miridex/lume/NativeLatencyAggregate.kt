/*
 * Keeps an immutable running summary of latency samples. Each `add` returns a new copy with the
 * count raised, sums and extremes updated, and the path and codec tallies bumped. The getters turn
 * the sums into per-sample averages and pick the most frequent path and codec. RTT, jitter, decode
 * time, receive rate, loss and freezes are clamped to zero before use, but fps is taken as is.
 */
package cloud.miridex.lume

import kotlin.math.max

/** Agrégat des échantillons de latence : sommes, extrêmes et comptage des chemins et codecs. */
internal data class NativeLatencyAggregate(
    val samples: Int = 0,
    val fpsSum: Double = 0.0,
    val fpsMin: Double = Double.POSITIVE_INFINITY,
    val fpsMax: Double = 0.0,
    val rttSum: Double = 0.0,
    val rttMax: Double = 0.0,
    val jitterSum: Double = 0.0,
    val jitterMax: Double = 0.0,
    val decodeSum: Double = 0.0,
    val decodeMax: Double = 0.0,
    val rxSum: Long = 0,
    val rxMin: Int = Int.MAX_VALUE,
    val rxMax: Int = 0,
    val lost: Long = 0,
    val freezes: Long = 0,
    val paths: Map<String, Int> = emptyMap(),
    val codecs: Map<String, Int> = emptyMap(),
) {
    /**
     * Min fields start at +infinity or Int.MAX_VALUE, so the first sample always replaces them.
     * For example, rttMs = -5 adds 0 to rttSum, and a blank path is counted under "inconnu".
     */
    fun add(s: NativeLatencySample): NativeLatencyAggregate = copy(
        samples = samples + 1,
        fpsSum = fpsSum + s.fps,
        fpsMin = minOf(fpsMin, s.fps),
        fpsMax = maxOf(fpsMax, s.fps),
        rttSum = rttSum + max(0.0, s.rttMs),
        rttMax = maxOf(rttMax, max(0.0, s.rttMs)),
        jitterSum = jitterSum + max(0.0, s.jitterMs),
        jitterMax = maxOf(jitterMax, max(0.0, s.jitterMs)),
        decodeSum = decodeSum + max(0.0, s.decodeMs),
        decodeMax = maxOf(decodeMax, max(0.0, s.decodeMs)),
        rxSum = rxSum + max(0, s.rxKbps),
        rxMin = minOf(rxMin, max(0, s.rxKbps)),
        rxMax = maxOf(rxMax, max(0, s.rxKbps)),
        lost = lost + max(0L, s.lost),
        freezes = freezes + max(0L, s.freezes),
        paths = paths.toMutableMap().also { it[s.path.ifBlank { "inconnu" }] = (it[s.path.ifBlank { "inconnu" }] ?: 0) + 1 },
        codecs = codecs.toMutableMap().also { it[s.codec.ifBlank { "inconnu" }] = (it[s.codec.ifBlank { "inconnu" }] ?: 0) + 1 },
    )

    /**
     * Averages return 0.0 when there are no samples, instead of 0.0/0 = NaN. For example, fpsSum
     * 90 over 3 samples gives 30.0.
     */
    val fpsAverage: Double get() = if (samples == 0) 0.0 else fpsSum / samples
    val rttAverage: Double get() = if (samples == 0) 0.0 else rttSum / samples
    val jitterAverage: Double get() = if (samples == 0) 0.0 else jitterSum / samples
    val decodeAverage: Double get() = if (samples == 0) 0.0 else decodeSum / samples
    val rxAverage: Double get() = if (samples == 0) 0.0 else rxSum.toDouble() / samples
    /**
     * An empty map yields "inconnu". On a tie in counts, maxByOrNull keeps the first entry it
     * meets in iteration order.
     */
    val dominantPath: String get() = paths.maxByOrNull { it.value }?.key ?: "inconnu"
    val dominantCodec: String get() = codecs.maxByOrNull { it.value }?.key ?: "inconnu"
}
