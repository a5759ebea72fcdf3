/*
 * Fetches the target's catalog and running programs through one SignalingClient, then fills the
 * launcher only if the activity still shows the same target, session and UI generation. Either
 * fetch may fail on its own: the failure is logged and becomes an empty list, so the launcher
 * still opens with what was read. The staleness check runs only after both fetches, because the
 * user may switch PC, session or mode while they are in flight.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException

/** Lit le catalogue puis les programmes lancés et remplit le lanceur. */
internal class LauncherLoader(
        private val cible: ConnectionTarget,
        private val activity: MainActivity,
        private val owner: WebRtcSession,
        private val generation: Long,
        private val ouvrir: Boolean,
) {
    suspend fun load() {
                        val signalingClient = SignalingClient()
                        val catalog = try {
                            signalingClient.fetchCatalog(cible)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (catalogError: Exception) {
                            DiagLog.add("lanceur: catalogue indisponible : ${catalogError.message}")
                            emptyList()
                        }
                        val running = try {
                            signalingClient.fetchRunningApps(cible)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (runningError: Exception) {
                            DiagLog.add("lanceur: programmes indisponibles : ${runningError.message}")
                            emptyList()
                        }
                        // Any mismatch aborts without touching the UI; for example a loader built
                        // with generation 3 returns silently once the activity has moved to
                        // generation 4.
                        if (
                            activity.target != cible ||
                            activity.session !== owner ||
                            generation != activity.sessionUiGeneration ||
                            activity.activeFriendInviteId != null ||
                            activity.userStopped
                        ) {
                            return
                        }
                        // The label is null when multi-receiver is unsupported; otherwise it
                        // depends on whether the current session controls the PC.
                        activity.launcher.receiverRoleActionLabel =
                            when {
                                !activity.multiReceiverSupported -> null
                                activity.session?.canControl == true ->
                                    "Passer les commandes"
                                else -> "Demander le contrôle"
                            }
                        // Only the first running program is handed to the launcher, or null when
                        // none was read.
                        activity.launcher.afficher(catalog, running.firstOrNull())
                        if (ouvrir && !activity.personalBrowsing) activity.montrerLanceur(true)
    }
}
