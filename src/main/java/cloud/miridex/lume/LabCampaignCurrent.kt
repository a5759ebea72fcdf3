package cloud.miridex.lume

/** Vérifie que la campagne de latence native vise toujours la session courante. */
internal class LabCampaignCurrent(
    private val activity: MainActivity,
    private val identity: LabCampaignContext,
) : () -> Boolean {
    /**
     * False once the activity is destroyed, or when session, target, device or either generation
     * has changed.
     */
    override fun invoke(): Boolean =
        !activity.isDestroyed &&
            identity.matches(
                engine = activity.session,
                source = activity.target,
                hostId = activity.activeCloudDevice?.id,
                sessionEpoch = activity.sessionUiGeneration,
                accountEpoch = activity.loginGeneration,
            )
}
