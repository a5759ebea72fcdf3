package cloud.miridex.lume

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lit l'état de l'écran virtuel, le catalogue et l'opération en attente. */
internal class VirtualScreenLoader(
    private val cible: ConnectionTarget,
    private val activity: MainActivity,
    private val journalScope: String,
) {

    suspend fun load(): Triple<VirtualDisplayInfo, List<LaunchTarget>?, VirtualOperation?> {
        // A failure here propagates to the caller; only the catalog read has a fallback.
        val state = SignalingClient().fetchVirtualDisplay(cible)
        val catalog = try {
            // Un catalogue illisible n'empêche pas l'affichage : le panneau ne propose alors que le bureau.
            SignalingClient().fetchCatalog(cible)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown first so the generic catch below never swallows it.
            throw cancelled
        } catch (catalogError: Exception) {
            null
        }
        // The journal is read on the IO dispatcher, keyed by scope and the active session, which
        // may be null.
        val operation = withContext(Dispatchers.IO) {
            activity.virtualJournal.observe(journalScope, state.activeSession)
        }
        return Triple(state, catalog, operation)
    }
}
