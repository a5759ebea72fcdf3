/*
 * Runs a five-step frame-rate test over a test channel and reports progress and a final state
 * through callbacks. start launches one coroutine that opens the channel, waits up to 5 s for it
 * to be ready, then sends each requested rate and polls once a second for 30 s. Snapshots taken
 * after each step's first 5 s are kept as observations. Every exit path, whether success, failure
 * or cancellation, runs the cleanup in statusAfterStop and then finish. A cancel call feeds its
 * reason into the outcome through the shared stopReason field.
 */
package cloud.miridex.lume

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs one guided FPS measurement at a time.
 */
class GuidedFpsTest(
    private val scope: CoroutineScope,
    private val current: () -> Boolean,
    private val open: () -> Unit,
    private val ready: () -> Boolean,
    private val send: (String) -> Boolean,
    private val close: () -> Unit,
    private val snapshot: () -> String?,
    private val changed: (FpsTestState) -> Unit,
    private val finished: (FpsTestState) -> Unit,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {
    // Set while a run is active and cleared by finish, so running reflects this field alone.
    private var job: Job? = null
    private var stopReason = "Annulé par l’utilisateur"

    val running: Boolean get() = job != null

    /** Cancels the running test; the reason ends up in its outcome. */
    fun cancel(reason: String = "Annulé par l’utilisateur") {
        stopReason = reason
        job?.cancel()
    }

    // Returns false without launching if a run is active, current() is false, or the scope's job
    // is inactive.
    fun start(): Boolean {
        if (running || !current()) return false
        val parent = scope.coroutineContext[Job]
        // A coroutine launched into an inactive scope is cancelled before its body runs, so finish
        // would never clear job.
        if (parent != null && !parent.isActive) return false

        val runId = UUID.randomUUID().toString()
        val t0 = now()
        var state = FpsTestState(runId, 0, 0, "Ouverture du canal de test…")
        var opened = false
        var outcome = "Non concluant · interrompu"
        val observations = mutableListOf<String>()

        // Restores the configured FPS and closes the channel, describing what could be confirmed.
        fun statusAfterStop(): String {
            // When open() was never reached, nothing is sent or closed.
            if (!opened) return "Aucun canal ouvert"
            if (!current()) return "Inconnue : contexte remplacé, aucune commande envoyée à la nouvelle session"
            // The runCatching wrappers keep a throwing ready, send or close from escaping the
            // finally block.
            val restored = runCatching { ready() && send("""fps:0""") }.getOrDefault(false)
            val closed = runCatching { close() }.isSuccess
            return if (restored && closed) {
                "Retour au FPS configuré envoyé, application distante non confirmée ; canal fermé"
            } else {
                "Inconnue : retour au FPS configuré ou fermeture non confirmé ; relancer une session normale"
            }
        }

        // Sets job back to null before notifying, so running is false by the time finished is
        // called.
        fun finish(status: String) {
            job = null
            state = state.copy(
                elapsedMs = now() - t0,
                message = outcome,
                finished = true,
                cleanup = status,
                observations = observations.take(150),
            )
            finished(state)
        }

        // Clears any reason left by an earlier cancel, so only a cancel during this run changes
        // it.
        stopReason = "Annulé par l’utilisateur"
        // The coroutine starts lazily so job is assigned first; otherwise a run that finishes
        // immediately could have finish clear job before the assignment.
        val launched = scope.launch(start = CoroutineStart.LAZY) {
            try {
                checkOwner()
                // This is set before open(), so a throwing open() still gets the restore and close
                // attempt.
                opened = true
                open()
                changed(state)
                while (!ready()) {
                    checkOwner()
                    // The readiness wait is measured from t0 and polled every 100 ms, giving about
                    // 50 tries.
                    check(now() - t0 < 5_000) { "Canal de test indisponible" }
                    pause(100)
                }

                // Each step requests a frame rate for 30 s; the first 5 s are left for stabilisation.
                val sequence = listOf(60, 30, 60, 30, 60)
                for ((index, fps) in sequence.withIndex()) {
                    checkOwner()
                    check(ready() && send("""fps:$fps""")) { "Commande de palier non envoyée" }
                    val stepStart = now()
                    while (now() - stepStart < 30_000) {
                        checkOwner()
                        check(ready()) { "Canal de test interrompu" }
                        val observed = now() - stepStart
                        state = FpsTestState(runId, now() - t0, index + 1, "Palier ${index + 1}/5 · $fps i/s demandées · ${if (observed < 5_000) "stabilisation" else "observation"}\nScène animée, même réseau. Garde l’application ouverte.")
                        changed(state)
                        // At one poll per second, each step yields about 25 samples (5 s to 29 s),
                        // or roughly 125 in total, which stays under the cap of 150.
                        if (observed >= 5_000) snapshot()?.let { observations += "${now() - t0} ms · cible=$fps · $it" }
                        pause(1_000)
                    }
                }
                outcome = if (observations.isEmpty()) "Non concluant · aucune statistique fraîche recueillie" else "Observations terminées · résultat non concluant : application des paliers non confirmée par Helio"
            } catch (cancelled: CancellationException) {
                outcome = "Non concluant · $stopReason"
            } catch (expected: Exception) {
                // The check failures in this method and in checkOwner arrive here, and their
                // messages become the outcome.
                outcome = "Non concluant · ${expected.message ?: "test interrompu"}"
            } finally {
                // statusAfterStop runs before finish, so the cleanup text is included in the final
                // state.
                finish(statusAfterStop())
            }
        }
        job = launched
        launched.start()
        return true
    }

    private fun checkOwner() = check(current()) { "La session ou le PC a changé" }
}
