/*
 * Runs every latency plan block in order and throws at the first invalid result, so the remaining
 * blocks never run.
 */
package cloud.miridex.lume

internal suspend fun MainActivity.lancerCampagneLatenceCampaign(
    campaign: OwnedLabCampaign,
    snapshot: MainActivity.CampaignSessionSnapshot,
) {
    NativeLatencyPlan.blocks.forEachIndexed { index, block ->
        campaign.checkpoint()
        // The index is recorded before the block runs, so it names the block in progress.
        campagneLatenceIndex = index
        val result = executerBlocCampagneLatence(campaign, snapshot, block, index)
        if (!result.isValid) throw IllegalStateException(result.validityFailure ?: "Bloc invalide")
    }
}
