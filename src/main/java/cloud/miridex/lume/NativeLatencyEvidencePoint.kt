/*
 * One latency reading, valid only when it is finite and non-negative.
 */
package cloud.miridex.lume

internal data class NativeLatencyEvidencePoint(
    val photoReference: String? = null,
    val glassToGlassMs: Double,
) {
    val isValid: Boolean
        get() = glassToGlassMs.isFinite() && glassToGlassMs >= 0.0
}
