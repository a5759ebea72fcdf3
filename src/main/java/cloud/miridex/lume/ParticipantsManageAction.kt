/*
 * Participants-menu action that opens session management for the device with no participant
 * selected. It passes every captured value through unchanged and runs no check of its own that the
 * session is current.
 */
package cloud.miridex.lume

internal class ParticipantsManageAction(
    private val device: CloudDevice,
    private val mayManage: Boolean,
    private val engine: WebRtcSession,
    private val activity: MainActivity,
    private val owner: LabCampaignContext,
    private val id: String,
    private val controller: Boolean,
    private val guest: Boolean,
) : () -> Unit {
    override fun invoke() {
        MainActivity.ouvrirParticipantsSessionManage(
            device = device,
            mayManage = mayManage,
            engine = engine,
            activity = activity,
            owner = owner,
            id = id,
            controller = controller,
            guest = guest,
            sessionParticipantId = null,
        )
    }
}
