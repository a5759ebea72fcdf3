/*
 * Records one preset's run. Each sample feeds both the overall aggregate and one time slice chosen
 * from its elapsed time. Callers set the bitrate flag, evidence and input summary directly, and
 * `result` bundles everything with a reason.
 */
package cloud.miridex.lume

internal class NativeLatencyBlockRecorder(val preset: NativeLatencyPreset) {
    var all: NativeLatencyAggregate = NativeLatencyAggregate()
        private set

    /**
     * The slices are built once per recorder and filled in place by `add`. `result` passes these
     * same objects on, not copies.
     */
    val slices: List<NativeLatencySlice> = NativeLatencyPlan.plan.createSlices()

    var bitrateCommandSent: Boolean = false
    var evidence: NativeLatencyEvidence = NativeLatencyEvidence()
    var input: NativeInputLatencySummary = NativeInputLatencySummary()

    fun add(sample: NativeLatencySample, elapsedMs: Long) {
        all = all.add(sample)
        // An elapsed time of k × sliceDurationMs lands in slice k. Times past the plan go into the
        // last slice, and negative times go into the first.
        val index = (elapsedMs / NativeLatencyPlan.plan.sliceDurationMs).toInt().coerceIn(0, slices.lastIndex)
        slices[index].add(sample, elapsedMs)
    }

    fun result(reason: String): NativeLatencyBlockResult = NativeLatencyBlockResult(
        preset = preset,
        reason = reason,
        all = all,
        slices = slices,
        bitrateCommandSent = bitrateCommandSent,
        evidence = evidence,
        inputDiagnostics = input,
    )
}
