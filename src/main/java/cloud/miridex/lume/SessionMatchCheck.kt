package cloud.miridex.lume

// True while the activity is alive and still shows the session this context was created for.
internal class SessionMatchCheck(
    private val activity: MainActivity,
    private val identity: LabCampaignContext,
) : (() -> Boolean) {
    /**
     * isDestroyed is checked first, so a destroyed activity fails before any session comparison
     * runs.
     */
    override fun invoke(): Boolean =
        !activity.isDestroyed && identity.matches(
            activity.session,
            activity.target,
            activity.activeCloudDevice?.id,
            activity.sessionUiGeneration,
            activity.loginGeneration,
        )
}
