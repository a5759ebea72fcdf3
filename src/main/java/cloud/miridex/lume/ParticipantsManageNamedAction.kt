/*
 * Works like the unnamed manage action, but it takes a participant id at call time and forwards it
 * as sessionParticipantId instead of null.
 */
package cloud.miridex.lume

internal class ParticipantsManageNamedAction(
    private val device: CloudDevice,
    private val mayManage: Boolean,
    private val engine: WebRtcSession,
    private val activity: MainActivity,
    private val owner: LabCampaignContext,
    private val id: String,
    private val controller: Boolean,
    private val guest: Boolean,
) : (String) -> Unit {
    override fun invoke(participantId: String) {
        MainActivity.ouvrirParticipantsSessionManage(
            device = device,
            mayManage = mayManage,
            engine = engine,
            activity = activity,
            owner = owner,
            id = id,
            controller = controller,
            guest = guest,
            sessionParticipantId = participantId,
        )
    }
}
