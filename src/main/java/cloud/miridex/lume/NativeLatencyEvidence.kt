/*
 * Holds at most one glass-to-glass reading per slot, and a new reading for a slot replaces the
 * earlier one through an immutable copy.
 */
package cloud.miridex.lume

internal data class NativeLatencyEvidence(
    val beginning: NativeLatencyEvidencePoint? = null,
    val middle: NativeLatencyEvidencePoint? = null,
    val end: NativeLatencyEvidencePoint? = null,
) {
    /**
     * A missing slot, or any NaN, infinite or negative value, makes the evidence incomplete.
     */
    val isComplete: Boolean
        get() = listOf(beginning, middle, end).all { it?.isValid == true }

    fun adding(slot: NativeLatencyEvidenceSlot, milliseconds: Double): NativeLatencyEvidence {
        val point = NativeLatencyEvidencePoint(glassToGlassMs = milliseconds)
        return when (slot) {
            NativeLatencyEvidenceSlot.BEGINNING -> copy(beginning = point)
            NativeLatencyEvidenceSlot.MIDDLE -> copy(middle = point)
            NativeLatencyEvidenceSlot.END -> copy(end = point)
        }
    }
}
