/*
 * Measures input round-trip latency within a block of activity. startBlock resets every counter
 * and enables sampling; beginSample hands out a sequence number at most once per 250 ms while
 * fewer than 40 samples are outstanding. recordAck matches a returned sequence to its start time
 * and stores the round trip along with the host's reported dispatch time. finishBlock disables
 * sampling and summarizes, while snapshot summarizes without stopping. Public calls other than
 * startBlock and cancel first expire pending samples older than 10 s, and all state is guarded by
 * one lock.
 */
package cloud.miridex.lume

import kotlin.math.ceil

class NativeInputLatencyProbe(
    private val nowUs: () -> Long = { System.nanoTime() / 1_000 },
) {
    companion object {
        const val MAX_PENDING = 40
        const val MAX_SAMPLES = 128
        const val SAMPLE_INTERVAL_US = 250_000L
        const val PENDING_EXPIRY_US = 10_000_000L
        const val MAX_HOST_DISPATCH_US = 10_000_000L
    }

    private val lock = Any()
    // Maps sequence to start time; sequences only grow and entries are added at the back, so the
    // oldest sample is first.
    private val pending = LinkedHashMap<Long, Long>()
    private val rttUs = ArrayList<Long>(MAX_SAMPLES)
    private val hostDispatchUs = ArrayList<Long>(MAX_SAMPLES)
    private var enabled = false
    private var nextSequence = 1L
    private var lastSampleAtUs: Long? = null
    private var sent = 0L
    private var acknowledged = 0L
    private var expired = 0L
    private var capacitySkipped = 0L

    fun startBlock() = synchronized(lock) {
        enabled = true
        nextSequence = 1
        lastSampleAtUs = null
        sent = 0
        acknowledged = 0
        expired = 0
        capacitySkipped = 0
        pending.clear()
        rttUs.clear()
        hostDispatchUs.clear()
    }

    fun beginSample(): Long? = synchronized(lock) {
        if (!enabled) return null
        val now = nowUs()
        expireLocked(now)
        // With the last sample at 1_000_000 µs and now at 1_200_000 µs, the 200_000 µs gap is
        // under the interval, so null is returned and no counter changes.
        if (lastSampleAtUs != null && now - lastSampleAtUs!! < SAMPLE_INTERVAL_US) return null
        if (pending.size >= MAX_PENDING) {
            capacitySkipped += 1
            return null
        }
        val sequence = nextSequence
        nextSequence += 1
        lastSampleAtUs = now
        pending[sequence] = now
        sent += 1
        return sequence
    }

    fun cancel(sequence: Long) = synchronized(lock) {
        if (pending.remove(sequence) != null) {
            sent = (sent - 1).coerceAtLeast(0)
        }
    }

    fun recordAck(sequence: Long, dispatchUs: Long): Boolean = synchronized(lock) {
        // Acks are rejected for a disabled probe, a nonpositive sequence or a dispatch time
        // outside 0 to 10 s; a repeated or already expired sequence is rejected at the pending
        // lookup.
        if (!enabled || sequence <= 0 || dispatchUs !in 0..MAX_HOST_DISPATCH_US) return false
        val completed = nowUs()
        expireLocked(completed)
        val started = pending.remove(sequence) ?: return false
        acknowledged += 1
        appendBounded(rttUs, (completed - started).coerceAtLeast(0))
        appendBounded(hostDispatchUs, dispatchUs)
        true
    }

    fun finishBlock(): NativeInputLatencySummary = synchronized(lock) {
        enabled = false
        expireLocked(nowUs())
        summaryLocked()
    }

    fun snapshot(): NativeInputLatencySummary = synchronized(lock) {
        expireLocked(nowUs())
        summaryLocked()
    }

    // Pending entries are in insertion order, so the first one still in time ends the scan.
    private fun expireLocked(now: Long) {
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (now - entry.value <= PENDING_EXPIRY_US) return
            iterator.remove()
            expired += 1
        }
    }

    private fun summaryLocked() = NativeInputLatencySummary(
        sent = sent,
        acknowledged = acknowledged,
        expired = expired,
        pending = pending.size,
        capacitySkipped = capacitySkipped,
        rttP50Ms = percentile(rttUs, 0.50)?.let { it / 1_000.0 },
        rttP95Ms = percentile(rttUs, 0.95)?.let { it / 1_000.0 },
        rttMaxMs = rttUs.maxOrNull()?.let { it / 1_000.0 },
        hostDispatchP50Us = percentile(hostDispatchUs, 0.50),
        hostDispatchP95Us = percentile(hostDispatchUs, 0.95),
        hostDispatchMaxUs = hostDispatchUs.maxOrNull(),
    )

    private fun appendBounded(target: MutableList<Long>, value: Long) {
        // Drops the oldest value so each window holds the latest 128 samples.
        if (target.size == MAX_SAMPLES) target.removeAt(0)
        target.add(value)
    }

    private fun percentile(values: List<Long>, quantile: Double): Long? {
        if (values.isEmpty()) return null
        val ordered = values.sorted()
        // Nearest rank: with 10 values, p95 gives rank ceil(9.5) = 10, the maximum, and p50 gives
        // rank 5.
        val rank = ceil(quantile * ordered.size).toInt().coerceIn(1, ordered.size)
        return ordered[rank - 1]
    }
}
