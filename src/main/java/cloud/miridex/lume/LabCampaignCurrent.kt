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
                activeSession = activity.session,
                requestTarget = activity.target,
                activeDeviceId = activity.activeCloudDevice?.id,
                sessionGeneration = activity.sessionUiGeneration,
                loginGeneration = activity.loginGeneration,
            )
}
