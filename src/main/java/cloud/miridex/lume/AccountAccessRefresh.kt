/*
 * Fetches the account's capabilities from the cloud and publishes them to the help panel. A failed
 * fetch keeps the last known capabilities and reports them as unconfirmed.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.refreshAccountAccess(scope: CoroutineScope, generation: Long) {
    try {
        val capabilities = cloud.accountCapabilities()
        // Results of a superseded refresh are dropped.
        if (!scope.isActive || generation != accountAccessGeneration) return
        // Stored only after the generation check, so an older refresh never overwrites a newer
        // one.
        accountCapabilities = capabilities
        accountHelp.updateAccess(
            capabilities,
            relaySupported = false,
            "Droits du compte actualisés. Le droit relais reste à vérifier séparément."
        )
        return
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of reporting a failed check.
        throw e
    } catch (_: Exception) {
    }
    // The failure message appears only if no newer refresh has started since this one.
    if (generation == accountAccessGeneration) {
        accountHelp.updateAccess(
            null,
            relaySupported = false,
            "Vérification impossible. Les derniers droits connus sont conservés, pas confirmés."
        )
    }
}
