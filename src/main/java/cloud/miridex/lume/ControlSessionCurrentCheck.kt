/*
 * Boolean callback that reports whether the captured control session is still the current one, by
 * passing its five captured values to the activity's shared check.
 */
package cloud.miridex.lume

internal class ControlSessionCurrentCheck(
    private val activity: MainActivity,
    private val owner: LabCampaignContext,
    private val engine: WebRtcSession,
    private val id: String,
    private val controller: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean = MainActivity.ouvrirControleSessionCurrent(
        activity = activity,
        owner = owner,
        engine = engine,
        id = id,
        controller = controller,
    )
}
