/*
 * Fetches a PC's application catalog inside the activity's lifecycle scope and sends the result to
 * the panel, tagged with the caller's request pair. The running job is stored in the activity's
 * shared personalCatalogJob field, so a new request cancels the previous one.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Chargement du catalogue applicatif d'un PC.
 */
class PersonalCatalogLoader(
    private val activity: MainActivity,
    private val panel: PersonalShellPanel,
) : (CloudDevice, Pair<String, Long>) -> Unit {

    override fun invoke(device: CloudDevice, request: Pair<String, Long>) {
        activity.personalCatalogJob?.cancel()
        activity.personalCatalogJob = activity.lifecycleScope.launch {
            try {
                val connection = activity.cloud.connectionTarget(device)
                val signaling = SignalingClient()
                val entries = signaling.fetchCatalog(connection)
                panel.catalogResult(request, entries)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                panel.catalogResult(
                    request,
                    null,
                    "Impossible de lire les applications de ce PC. Tu peux réessayer ou ouvrir le bureau.",
                )
            }
        }
    }
}
