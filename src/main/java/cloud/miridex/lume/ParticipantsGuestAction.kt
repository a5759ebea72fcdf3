/*
 * Participants-menu action that runs while the captured session is current. For a guest it applies
 * stream-control mode; otherwise it reopens the launcher focused on its participants-and-access
 * action.
 */
package cloud.miridex.lume

internal class ParticipantsGuestAction(
    private val guest: Boolean,
    private val activity: MainActivity,
    private val owner: LabCampaignContext,
    private val engine: WebRtcSession,
    private val id: String,
    private val controller: Boolean,
) : () -> Unit {
    override fun invoke() {
        if (
            MainActivity.ouvrirParticipantsSessionCurrent(
                activity = activity,
                owner = owner,
                engine = engine,
                id = id,
                controller = controller,
                guest = guest,
            )
        ) {
            if (guest) {
                activity.appliquerModeControleStream()
            } else {
                activity.montrerLanceur(replay = true)
                // Focusing comes after montrerLanceur with replay set, so it targets the launcher
                // just shown.
                activity.launcher.focusAction("Participants et accès")
            }
        }
    }
}
