/*
 * Reads a PC's monitors and its open windows over one signaling connection, then sends both to the
 * panel as a HostDetailInformation tagged with the request pair. Each read can fail on its own: a
 * failed read gives an empty list and its own message, while the other read keeps its result. If
 * the connection step fails, both fields get "not verified" messages instead. The job is kept in
 * personalInformationJob, so each new request cancels the previous one.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Lecture des écrans et fenêtres ouvertes demandée depuis la fiche d'un PC.
 */
class PersonalInfoLoader(
    private val activity: MainActivity,
    private val panel: PersonalShellPanel,
) : (CloudDevice, Pair<String, Long>) -> Unit {

    override fun invoke(device: CloudDevice, request: Pair<String, Long>) {
        activity.personalInformationJob?.cancel()
        activity.personalInformationJob = activity.lifecycleScope.launch {
            try {
                // A failure here skips both reads and goes to the outer catch.
                val connection = activity.cloud.connectionTarget(device)
                val signaling = SignalingClient()
                var information: String? = null
                val outputs = try {
                    signaling.fetchMonitors(connection).outputs
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    information = "Impossible de lire les écrans. Réessaie lorsque le PC est joignable."
                    emptyList()
                }
                var applicationInformation: String? = null
                // This read runs even when the monitor read failed, so open windows can still be
                // shown.
                val applications = try {
                    signaling.fetchRunningApps(connection)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    applicationInformation = "Impossible de lire les fenêtres ouvertes."
                    emptyList()
                }
                panel.hostInformationResult(
                    request,
                    HostDetailInformation(outputs, applications, information, applicationInformation),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Écrans et fenêtres gardent leurs valeurs par défaut
                panel.hostInformationResult(
                    request,
                    HostDetailInformation(
                        monitorError = "PC inaccessible : informations non vérifiées.",
                        activityError = "Fenêtres non vérifiées.",
                    ),
                )
            }
        }
    }
}
