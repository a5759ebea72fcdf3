/*
 * Callback that reopens the launcher and focuses its control-handover action, but only while the
 * captured control session is still current.
 */
package cloud.miridex.lume

internal class ControlSessionShowLauncher(
    private val activity: MainActivity,
    private val owner: LabCampaignContext,
    private val engine: WebRtcSession,
    private val id: String,
    private val controller: Boolean,
) : () -> Unit {
    override fun invoke() {
        if (
            MainActivity.ouvrirControleSessionCurrent(
                activity = activity,
                owner = owner,
                engine = engine,
                id = id,
                controller = controller,
            )
        ) {
            activity.montrerLanceur(replay = true)
            // Focusing comes after montrerLanceur with replay set, so it targets the launcher just
            // shown.
            activity.launcher.focusAction("Passer les commandes")
        }
    }
}
