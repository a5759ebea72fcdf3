/*
 * Captures a session and participant details for a later call. The Boolean result comes straight
 * from ouvrirParticipantsSessionCurrent.
 */
package cloud.miridex.lume

internal class MainActivityParticipantsManage(private val activity: MainActivity, private val context: LabCampaignContext, private val session: WebRtcSession, private val id: String, private val controller: Boolean, private val guest: Boolean) : () -> Boolean {
    override fun invoke() = activity.ouvrirParticipantsSessionCurrent(context, session, id, controller, guest)
}
