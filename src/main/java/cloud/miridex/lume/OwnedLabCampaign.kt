/*
 * Runs one cancellable campaign coroutine in the supplied scope and always follows it with a
 * restoration step. start launches a lazy job that passes a checkpoint and runs work. Whatever the
 * outcome, it then calls restore under NonCancellable with a timeout, but only while current()
 * still reports the same context. The terminal message and the restoration result go to finished,
 * after which job is cleared and running turns false.
 */
package cloud.miridex.lume

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class OwnedLabCampaign(
    private val scope: CoroutineScope,
    private val current: () -> Boolean,
    private val work: suspend (OwnedLabCampaign) -> Unit,
    private val restore: suspend (OwnedLabCampaign) -> String,
    private val finished: (LabCampaignEnd) -> Unit,
    private val cleanupTimeoutMs: Long = 45_000,
) {
    val id: String = UUID.randomUUID().toString()
    var job: Job? = null
        private set
    private var requestedStop: String? = null
    /**
     * Stays true once set, so each instance can start at most once, even after its job ends.
     */
    private var started = false

    val running: Boolean get() = job != null
    fun ownsContext(): Boolean = current()

    suspend fun checkpoint() {
        currentCoroutineContext().ensureActive()
        // A changed context throws IllegalStateException, which the job reports as an ordinary
        // error, not as a cancellation.
        check(current()) { "Le PC, la session ou le compte a changé" }
    }

    fun cancel(reason: String = "Arrêt demandé par l’utilisateur") {
        // Only the first reason is kept; later calls still cancel the job.
        if (requestedStop == null) requestedStop = reason
        job?.cancel()
    }

    fun start(): Boolean {
        if (started || running || requestedStop != null || !current()) return false
        val parent = scope.coroutineContext[Job]
        // Launching under an inactive parent would give an already cancelled job, so it is refused
        // here.
        if (parent != null && !parent.isActive) return false
        started = true
        // LAZY lets job be assigned before the body runs, so the body's closing job = null always
        // comes after this assignment.
        job = scope.launch(start = CoroutineStart.LAZY) {
            var terminal = "Protocole terminé"
            // Restores the original state even after cancellation, but only while the context is still ours.
            suspend fun cleanup(): String = withContext(NonCancellable) {
                if (!current()) {
                    "Contexte remplacé : aucune commande ni fermeture sur la nouvelle session"
                } else {
                    // TimeoutCancellationException must be caught before Exception because it is
                    // itself an Exception subclass.
                    try {
                        withTimeout(cleanupTimeoutMs) { restore(this@OwnedLabCampaign) }
                    } catch (_: TimeoutCancellationException) {
                        "Restauration non confirmée : délai dépassé, relancer une session normale"
                    } catch (error: Exception) {
                        "Restauration non confirmée : ${error.message ?: "erreur inconnue"}"
                    }
                }
            }
            try {
                checkpoint(); work(this@OwnedLabCampaign)
            } catch (_: CancellationException) {
                terminal = requestedStop ?: "Exécution interrompue"
            } catch (error: Exception) {
                terminal = "Interrompu : ${error.message ?: "erreur inconnue"}"
            } finally {
                val restoration = cleanup()
                // The nested finally clears job even when finished throws.
                try {
                    finished(LabCampaignEnd(id, terminal, restoration))
                } finally { job = null }
            }
        }
        if (!job!!.start()) { job = null; return false }
        return true
    }
}
