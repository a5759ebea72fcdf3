/*
 * Boolean callback that reports whether the captured participants session is still current. It
 * passes its six captured values, including the guest flag, to the activity's shared check.
 */
package cloud.miridex.lume

internal class ParticipantsSessionCurrentCheck(
    private val activity: MainActivity,
    private val owner: LabCampaignContext,
    private val engine: WebRtcSession,
    private val id: String,
    private val controller: Boolean,
    private val guest: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean = MainActivity.ouvrirParticipantsSessionCurrent(
        activity = activity,
        owner = owner,
        engine = engine,
        id = id,
        controller = controller,
        guest = guest,
    )
}
