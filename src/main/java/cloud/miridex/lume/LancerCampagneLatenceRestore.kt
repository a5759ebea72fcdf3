/*
 * Hands restoration to restaurerCampagneNative and returns its text unchanged.
 */
package cloud.miridex.lume

internal suspend fun MainActivity.lancerCampagneLatenceRestore(
    campaign: OwnedLabCampaign,
    snapshot: MainActivity.CampaignSessionSnapshot,
): String = restaurerCampagneNative(campaign, snapshot)
