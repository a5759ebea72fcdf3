/*
 * Collects the latency samples that fall in one time slice and turns them into a single summary
 * line for a report. Each call to add() records one sample at its elapsed time. It feeds six
 * reservoirs that supply medians and percentiles, adds to running counters, and tracks path and
 * codec switches. The gap and coverage getters read the first, last and largest-gap timestamps
 * that add() maintains. reportLine() combines all of these and marks the slice as non-usable when
 * coverage or gaps fail isUsable().
 */
package cloud.miridex.lume

import java.util.Locale

/** Aggregates latency samples received within one time slice of a session. */
internal class NativeLatencySlice(
    val index: Int,
    val startMs: Long,
    val endMs: Long,
    reservoirCapacity: Int = 240,
) {
    var samples = 0; private set
    private var firstSampleMs: Long? = null
    private var largestGapMs = 0L
    private var lastSampleMs: Long? = null

    private val fps = NativeLatencyReservoir(reservoirCapacity)
    private val rtt = NativeLatencyReservoir(reservoirCapacity)
    private val jitter = NativeLatencyReservoir(reservoirCapacity)
    private val jbNow = NativeLatencyReservoir(reservoirCapacity)
    private val jbTgt = NativeLatencyReservoir(reservoirCapacity)
    private val decode = NativeLatencyReservoir(reservoirCapacity)

    var rxKbpsSum = 0L; private set
    var lost = 0L; private set
    var nacks = 0L; private set
    var plis = 0L; private set
    var freezes = 0L; private set
    var freezeMs = 0L; private set
    var framesDropped = 0L; private set
    var jbNowMaxMs = 0.0; private set

    private var lastPath: String? = null
    var pathChanges = 0; private set
    private val pathCounts = mutableMapOf<String, Int>()

    private var lastCodec: String? = null
    var codecChanges = 0; private set
    private val codecCounts = mutableMapOf<String, Int>()

    fun add(s: NativeLatencySample, elapsedMs: Long) {
        samples++
        val previous = lastSampleMs
        if (previous == null) {
            firstSampleMs = elapsedMs
            // For the first sample, the gap is measured from the slice start. For example, with
            // startMs=60000 and elapsedMs=75000, the gap is 15000.
            largestGapMs = maxOf(largestGapMs, elapsedMs - startMs)
        } else {
            largestGapMs = maxOf(largestGapMs, elapsedMs - previous)
        }
        lastSampleMs = elapsedMs
        // Negative readings are clamped to zero before they reach the reservoirs, but fps is
        // stored unclamped.
        fps.add(s.fps); rtt.add(s.rttMs.coerceAtLeast(0.0)); jitter.add(s.jitterMs.coerceAtLeast(0.0))
        jbNow.add(s.jbNowMs.coerceAtLeast(0.0)); jbTgt.add(s.jbTgtMs.coerceAtLeast(0.0)); decode.add(s.decodeMs.coerceAtLeast(0.0))
        rxKbpsSum += s.rxKbps.coerceAtLeast(0)
        lost += s.lost.coerceAtLeast(0); nacks += s.nacks.coerceAtLeast(0); plis += s.plis.coerceAtLeast(0)
        freezes += s.freezes.coerceAtLeast(0); freezeMs += s.freezeMs.coerceAtLeast(0); framesDropped += s.framesDropped.coerceAtLeast(0)
        jbNowMaxMs = maxOf(jbNowMaxMs, s.jbNowMs.coerceAtLeast(0.0))
        // Blank paths and "inconnu" are skipped, so they neither count as changes nor compete for
        // dominantPath.
        if (s.path.isNotBlank() && s.path != "inconnu") {
            val previous = lastPath
            if (previous != null && previous != s.path) pathChanges++
            lastPath = s.path
            pathCounts[s.path] = (pathCounts[s.path] ?: 0) + 1
        }
        if (s.codec.isNotBlank() && s.codec != "?") {
            val previous = lastCodec
            // A change is detected ignoring case, yet counts are keyed by exact text. So "H264"
            // followed by "h264" adds no change but splits the counts.
            if (previous != null && !previous.equals(s.codec, ignoreCase = true)) codecChanges++
            lastCodec = s.codec
            codecCounts[s.codec] = (codecCounts[s.codec] ?: 0) + 1
        }
    }

    val coverageMs: Long
        get() {
            val first = firstSampleMs ?: return 0L
            val last = lastSampleMs ?: return 0L
            // One extra second is credited, then the result is capped at the slice length. For
            // example, first=0 and last=239000 gives 240000 on a 300000 slice.
            return (last - first + 1_000L).coerceIn(0L, endMs - startMs)
        }

    private val tailGapMs: Long
        get() = lastSampleMs?.let { endMs - it } ?: (endMs - startMs)
    val worstGapMs: Long
        get() = maxOf(largestGapMs, tailGapMs)

    // Usable when at least 80% of the slice is covered and no gap exceeds MAX_GAP_MS.
    fun isUsable(): Boolean = samples > 0 && coverageMs >= (endMs - startMs) * 4 / 5 && worstGapMs <= MAX_GAP_MS

    val fpsMedian get() = fps.median()
    val fpsP05 get() = fps.p05()
    val rttMedian get() = rtt.median()
    val rttP95 get() = rtt.p95()
    val jitterMedian get() = jitter.median()
    val jitterP95 get() = jitter.p95()
    val jbNowMedian get() = jbNow.median()
    val jbNowP95 get() = jbNow.p95()
    val jbTgtMedian get() = jbTgt.median()
    val jbTgtP95 get() = jbTgt.p95()
    val decodeMedian get() = decode.median()
    val decodeP95 get() = decode.p95()

    val rxAverageKbps: Double
        get() = if (samples == 0) 0.0 else rxKbpsSum.toDouble() / samples

    /**
     * mutableMapOf keeps insertion order, so maxByOrNull breaks ties in favour of the value seen
     * first.
     */
    val dominantPath: String get() = pathCounts.maxByOrNull { it.value }?.key ?: "inconnu"
    val dominantCodec: String get() = codecCounts.maxByOrNull { it.value }?.key ?: "?"

    private fun formatValue(value: Double?, digits: Int = 0): String =
        value?.let { "%.${digits}f".format(Locale.US, it) } ?: "?"

    fun reportLine(): String {
        // Times are shown as minutes and seconds. For example, 125000 ms becomes "2:05".
        val begin = "%d:%02d".format(startMs / 60_000, (startMs / 1_000) % 60)
        val end = "%d:%02d".format(endMs / 60_000, (endMs / 1_000) % 60)
        val identity = "T%02d %s–%s couverture=%ds trouMax=%ds fps=%s/%s rtt=%s/%sms jitter=%s/%sms ".format(
            index + 1, begin, end, coverageMs / 1_000, worstGapMs / 1_000,
            formatValue(fpsMedian), formatValue(fpsP05), formatValue(rttMedian), formatValue(rttP95),
            formatValue(jitterMedian), formatValue(jitterP95),
        )
        val buffers = "jbNow=%s/%s/%sms jbTgt=%s/%sms trait=%s/%sms rx=%sMbit/s pertes=%d nack=%d pli=%d ".format(
            formatValue(jbNowMedian), formatValue(jbNowP95), formatValue(if (samples == 0) null else jbNowMaxMs),
            formatValue(jbTgtMedian), formatValue(jbTgtP95), formatValue(decodeMedian, 1), formatValue(decodeP95, 1),
            "%.2f".format(Locale.US, rxAverageKbps / 1_000.0), lost, nacks, plis,
        )
        val incidents = "gels=%d(%dms) drop=%d voie=%s(Δ%d) codec=%s(Δ%d)%s".format(
            freezes, freezeMs, framesDropped, dominantPath, pathChanges, dominantCodec, codecChanges,
            if (isUsable()) "" else " [NON EXPLOITABLE]",
        )
        return identity + buffers + incidents
    }

    companion object {
        const val MIN_COVERAGE_MS = 240_000L
        const val MAX_GAP_MS = 30_000L
    }
}
