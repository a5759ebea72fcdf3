/*
 * Decides whether control polling goes on: false once the user stopped, the campaign context no
 * longer matches the activity's current session state, or the engine lost control or connection.
 */
package cloud.miridex.lume

internal class ControlPollingCondition(
  private val activity: MainActivity,
  private val owner: LabCampaignContext,
  private val engine: WebRtcSession,
  private val controllerSessionId: String,
) : () -> Boolean {
  override fun invoke(): Boolean {
    if (activity.userStopped) return false
    return owner.matches(
      activity.session,
      activity.target,
      activity.activeCloudDevice?.id,
      activity.sessionUiGeneration,
      activity.loginGeneration,
    ) && engine.currentSessionId == controllerSessionId && engine.canControl && engine.estConnectee()
  }
}
