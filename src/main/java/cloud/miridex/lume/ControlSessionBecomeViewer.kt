/*
 * Callback that switches this side back to viewer.
 */
package cloud.miridex.lume

internal class ControlSessionBecomeViewer(
    private val controller: Boolean,
    private val activity: MainActivity,
    private val owner: LabCampaignContext,
    private val engine: WebRtcSession,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        // Acts only when the captured session is still current and the captured flag says
        // controller; if this side is a viewer or the session is stale, the call does nothing.
        if (
            MainActivity.ouvrirControleSessionCurrent(
                activity = activity,
                owner = owner,
                engine = engine,
                id = id,
                controller = controller,
            ) && controller
        ) {
            activity.devenirSpectateur()
        }
    }
}
