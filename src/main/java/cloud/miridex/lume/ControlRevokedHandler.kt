/*
 * Handles a refused control authority by closing the participant and control flows and recording
 * the revoked session id. It then switches the session to spectator, reapplies the stream control
 * mode and tells the user the video continues.
 */
package cloud.miridex.lume

import android.widget.Toast

internal class ControlRevokedHandler(
  private val activity: MainActivity,
  private val controllerSessionId: String,
) : () -> Unit {
  override fun invoke() {
    activity.sessionParticipantsFlow.close()
    activity.sessionControlFlow.close()
    activity.controlRevokedSessionId = controllerSessionId
    activity.session?.prepareReceiverRole(NativeReceiverRole.SPECTATOR)
    activity.appliquerModeControleStream()
    DiagLog.add("multi-recepteur: autorité refusée par Helio; entrées arrêtées, vidéo conservée")
    Toast.makeText(
      activity,
      "Contrôle indisponible : tu continues à regarder. Touche Spectateur pour le redemander.",
      Toast.LENGTH_LONG,
    ).show()
  }
}
