/*
 * Participants-menu action that asks the activity to confirm leaving the session. Nothing happens
 * when the shared participants check finds that the captured session is no longer current.
 */
package cloud.miridex.lume

internal class ParticipantsExitAction(
    private val activity: MainActivity,
    private val owner: LabCampaignContext,
    private val engine: WebRtcSession,
    private val id: String,
    private val controller: Boolean,
    private val guest: Boolean,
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
            activity.confirmerSortieSession()
        }
    }
}
