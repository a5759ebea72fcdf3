/*
 * A named interval of a plan, from an inclusive start second to an exclusive end second,
 * optionally tied to a slot.
 */
package cloud.miridex.lume

internal data class NativeLatencyPhaseSpec(
    val label: String,
    val startSeconds: Long,
    val endSeconds: Long,
    val evidenceSlot: NativeLatencyEvidenceSlot? = null,
)
