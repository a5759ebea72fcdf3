/*
 * Participants-menu action that runs while the captured session is still current. It opens the
 * control-session options when this side is controller, and otherwise asks the activity to request
 * control.
 */
package cloud.miridex.lume

internal class ParticipantsControlAction(
    private val controller: Boolean,
    private val activity: MainActivity,
    private val owner: LabCampaignContext,
    private val engine: WebRtcSession,
    private val id: String,
    private val guest: Boolean,
) : () -> Unit {
    /**
     * The guest flag only feeds the check that the session is current; it does not choose the
     * branch.
     */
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
            if (controller) {
                activity.ouvrirControleSession()
            } else {
                activity.demanderControle()
            }
        }
    }
}
