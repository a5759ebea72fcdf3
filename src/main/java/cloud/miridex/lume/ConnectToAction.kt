/*
 * Requests a connection target for a cloud device inside a coroutine, then starts the session and
 * ticket refresh for it. If the request fails, it clears the pending launch queue and the active
 * device, and it shows the error in the status, a notice and the preparation view.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Le ticket obtenu ne sert que si l’utilisateur n’a pas changé de PC pendant l’appel réseau.
 */
internal class ConnectToAction(
  private val activity: MainActivity,
  private val device: CloudDevice,
  private val attempt: Long,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // runCatching also catches CancellationException, so it is filtered just below and the
    // coroutine ends silently instead of reporting a cancelled call as an error.
    val target = runCatching { activity.cloud.connectionTarget(device) }.getOrElse { error ->
      if (error is CancellationException || !activity.connectionAttemptEpoch.accepts(attempt)) {
        return@invoke
      }
      // Failure UI is shown only while this device is still the active one, so a failure on an
      // abandoned device leaves the current screen alone.
      if (activity.activeCloudDevice?.id != device.id) return@invoke
      activity.personalLaunchQueue.clear()
      activity.activeCloudDevice = null
      activity.status.text = MessageErreur.pour(
        activity,
        error,
        "créer le ticket de connexion"
      )
      activity.personalShell.showNotice(
        "Impossible de préparer la connexion. Réessaie ou consulte les diagnostics."
      )
      activity.mettreAJourPreparation(
        "Impossible de vérifier l’accès au PC. Réessaie ou consulte les diagnostics.",
        alerte = true,
      )
      return@invoke
    }
    // The checks are repeated after success, with the scope's liveness added, because state may
    // have changed while the call was suspended.
    if (!scope.isActive || !activity.connectionAttemptEpoch.accepts(attempt) || activity.activeCloudDevice?.id != device.id) return
    activity.startSession(target, "Connexion à ${device.name}…")
    activity.startTicketRefresh(device)
  }
}
