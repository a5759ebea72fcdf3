/*
 * Immutable value grouping a run id, reason and restoration, compared by content.
 */
package cloud.miridex.lume

internal data class LabCampaignEnd(
    val runId: String,
    val reason: String,
    val restoration: String,
)
