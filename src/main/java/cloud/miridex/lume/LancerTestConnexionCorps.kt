/*
 * Runs a sequence of connection probes against a target and builds a list of report lines, then
 * hands them to the caller's renderer. The lines are rendered only if the UI state still matches
 * the values captured when the run began. In every case, the finally block ends the run for the
 * current generation.
 */
package cloud.miridex.lume

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.lancerTestConnexionCorps(
    scope: CoroutineScope,
    cible: ConnectionTarget,
    generation: Long,
    login: Long,
    epoch: Long,
    rendre: (List<String>) -> Unit,
) {
    try {
        val resultats = buildList {
            // The probes run one after another, and each result line keeps its label's position in
            // the report.
            add(mesurer("Service Lume HTTP") { lancerTestConnexionService() })
            add(mesurer("Nom du relais DNS") { lancerTestConnexionRelais() })
            add(mesurer("PC (écrans)") { SignalingClient().fetchMonitors(cible) })
            add(mesurer("PC (apps)") { SignalingClient().fetchCatalog(cible) })
            val chemin = when (cible) {
                is ConnectionTarget.DirectIP -> "signalisation directe"
                is ConnectionTarget.Relay -> "relais"
                is ConnectionTarget.RelayTicket -> "relais (ticket court)"
            }
            add("chemin    · $chemin")
            // This line falls back to the no-session text both when there is no session and when
            // it has no stats.
            val session = session?.derniereStats()
            add(
                if (session == null) {
                    "session   · aucune session en cours"
                } else {
                    "session   · ${session.width}×${session.height} ${session.fps} img/s · ${session.codec}"
                },
            )
            add("Ces accès HTTP/DNS ne prouvent ni une session vidéo ni le trajet TURN du média.")
        }
        // Only render if this run is still the current one for the visible UI state.
        if (scope.isActive && generation == labReadGeneration && loginGeneration == login &&
            target == cible && sessionUiGeneration == epoch && appResumed
        ) {
            rendre(resultats)
        }
    } finally {
        // The finally block runs on cancellation too. Only the current generation clears
        // labReadJob, so a stale run cannot drop a newer job.
        if (generation == labReadGeneration) {
            labReadJob = null
            // The lab home is re-rendered so that it shows the run as finished.
            if (labHome.visibility == View.VISIBLE) labHome.render(contexteLabo())
        }
    }
}
