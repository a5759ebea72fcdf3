/*
 * Activates the friend invite and then either starts a new session or handles the failure. Either
 * outcome is applied only while all of these hold: the coroutine is active, the user has not
 * stopped, reconnectPresentation still accepts this episode, and target and loginGeneration still
 * equal the values captured at launch. This keeps a stale attempt from overriding newer state.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.reconnectTask(
    activity: MainActivity,
    friendInvite: String,
    episode: Long,
    t: ConnectionTarget,
    accountGeneration: Long,
    friendTarget: String,
) {
    // Captures success or any thrown error, so exactly one of the two branches below runs.
    val outcome = runCatching { activity.cloud.activateFriendInvite(friendInvite) }
    outcome.getOrNull()?.let { activation ->
        if (isActive && !activity.userStopped &&
            activity.reconnectPresentation.accepts(episode) &&
            activity.target == t &&
            activity.loginGeneration == accountGeneration
        ) {
            activity.startSession(
                activation.connectionTarget(friendTarget),
                "Reconnexion Friends…",
            )
        }
    }
    // Cancellation is dropped without a message, and a stale attempt is ignored using the same
    // checks as the success path.
    outcome.exceptionOrNull()?.let { error ->
        if (error is CancellationException) return@let
        if (!isActive || activity.userStopped ||
            !activity.reconnectPresentation.accepts(episode) ||
            activity.target != t ||
            activity.loginGeneration != accountGeneration
        ) return@let
        activity.reconnecting = false
        // A refused access clears the image, the local connection and the Friends state, then
        // shows the device list. Any other error shows a message and retries after 1_000 ms.
        if (reconnectAccessRefused(error)) {
            activity.renderer.clearImage()
            activity.fermerConnexionLocale()
            activity.clearFriendSessionState()
            activity.showDevices("L’accès Friends n’est plus disponible. L’image et les commandes ont été retirées.")
        } else {
            activity.status.text = MessageErreur.pour(activity, error, "renouveler la session Friends")
            activity.scheduleReconnect(1_000L)
        }
    }
}
