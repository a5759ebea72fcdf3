package cloud.miridex.lume

/**
 * Returns the text produced by restaurerCampagneNative for this campaign and snapshot.
 */
internal suspend fun MainActivity.lancerCampagneLatenceExecution2(
    campaign: OwnedLabCampaign,
    snapshot: MainActivity.CampaignSessionSnapshot,
): String = restaurerCampagneNative(campaign, snapshot)
