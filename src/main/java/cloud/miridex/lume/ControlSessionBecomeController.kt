/*
 * Callback that takes a controller session id and makes this side controller with it, but only
 * when the captured session is still current.
 */
package cloud.miridex.lume

internal class ControlSessionBecomeController(
    private val controller: Boolean,
    private val activity: MainActivity,
    private val owner: LabCampaignContext,
    private val engine: WebRtcSession,
    private val id: String,
) : (String) -> Unit {
    override fun invoke(controllerSessionId: String) {
        // The controller flag was captured at construction: if this side is already controller, or
        // the session is stale, the id is dropped.
        if (
            MainActivity.ouvrirControleSessionCurrent(
                activity = activity,
                owner = owner,
                engine = engine,
                id = id,
                controller = controller,
            ) && !controller
        ) {
            activity.devenirControleur(controllerSessionId)
        }
    }
}
