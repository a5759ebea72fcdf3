package cloud.miridex.lume

/** Outcome of an automatic pipeline decision, with the chosen pipeline if any. */
data class NativeLumeAutoDecision(
    val reason: NativeLumeAutoDecisionReason,
    val pipeline: NativeLumeAutoPipeline? = null,
) {
    /**
     * Only APPLIED counts; every other reason means nothing was applied.
     */
    val applied: Boolean get() = reason == NativeLumeAutoDecisionReason.APPLIED
}
