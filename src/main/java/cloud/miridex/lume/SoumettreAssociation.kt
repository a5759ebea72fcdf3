/*
 * Claims a pairing code under a chosen name and reports the outcome to pairingPanel. Any result is
 * discarded if pairingGeneration changed meanwhile, so an older claim cannot overwrite a newer
 * attempt. Cancellation is rethrown, and other failures reach the panel as a message.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.soumettreAssociation(
    activity: MainActivity,
    code: String,
    name: String,
    generation: Long,
) {
    try {
        val registration = activity.cloud.claimPairing(code, name)
        // Checked after the network call because pairingGeneration may have moved on while it ran.
        if (!isActive || generation != activity.pairingGeneration) return
        if (registration.deviceId.isBlank()) {
            throw CloudException("réponse d'association sans identité")
        }
        // Only HELIO devices are recorded in pairingConfirmedDevice; other kinds still report
        // success.
        if (registration.deviceKind == CloudDeviceKind.HELIO) {
            activity.pairingConfirmedDevice = registration.deviceId
        }
        activity.pairingPanel.succeeded(registration)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (generation != activity.pairingGeneration) return
        // Without a 4xx reply, the claim may still have reached the server.
        val ambiguousTransport = (error as? CloudException)?.status !in 400..499
        activity.pairingPanel.failed(
            MessageErreur.pour(activity, error, "associer cet appareil") +
                (if (ambiguousTransport) "\nSi la demande a pu partir, actualise Mes PC avant de générer un nouveau code." else ""),
        )
    }
}
