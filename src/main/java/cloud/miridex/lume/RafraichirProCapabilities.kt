/*
 * Failures other than cancellation become null. Every result is discarded if the coroutine is
 * cancelled, the panel has closed, or the email and loginGeneration pair no longer matches owner.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

// Actualise les droits du compte, puis recharge le parc si le même compte est toujours connecté.
internal suspend fun MainActivity.rafraichirProCapabilities(owner: Pair<String, Long>) {
    val capabilities = try {
        cloud.accountCapabilities()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    if (!currentCoroutineContext().isActive || !proPanelOpened ||
        owner != cloud.email to loginGeneration
    ) {
        return
    }
    if (capabilities == null) {
        proPanel.showError("Droits non actualisés. Réessaie avant une autre action.")
        return
    }

    // Stored before the pro check, so a loss of access is recorded too.
    accountCapabilities = capabilities
    if (!capabilities.pro) {
        proPanel.showLocked("Le compte ne dispose plus de l’accès Pro.")
        return
    }
    chargerParcPro()
}
