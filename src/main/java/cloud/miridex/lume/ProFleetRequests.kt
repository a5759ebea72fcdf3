package cloud.miridex.lume

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Structured-concurrency owner for the Pro client/machine page. Starting a new request, cancelling
 * it, or a change of its owner or visibility makes a completed older response inert.
 */
internal class ProFleetRequests(
    private val scope: CoroutineScope,
    private val owner: () -> Pair<String, Long>?,
    private val visible: () -> Boolean,
    private val fetch: suspend (query: String, clientId: String?, cursor: String?) -> ProFleet,
) {
    /**
     * Every cancel or new load bumps this counter. A response applies only if its captured epoch
     * still matches.
     */
    private var generation = 0L
    private var job: Job? = null

    fun cancel() {
        generation += 1
        job?.cancel()
        job = null
    }

    fun load(
        query: String,
        clientId: String?,
        cursor: String?,
        success: (ProFleet) -> Unit,
        failure: (Exception) -> Unit,
    ) {
        // Cancelling first invalidates any earlier response, even one whose fetch already
        // returned.
        cancel()
        // Without an owner, the earlier request is still cancelled but nothing new starts.
        val account = owner() ?: return
        val epoch = generation
        val request = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val page = fetch(boundedProFleetQuery(query), clientId, cursor)
                if (isActive && epoch == generation && account == owner() && visible()) {
                    // With a client filter, the page must contain that client and only its
                    // devices. A mismatch throws into the catch below and is reported through
                    // failure.
                    require(clientId == null || (page.clients.any { it.id == clientId } && page.devices.all { it.clientId == clientId }))
                    job = null
                    success(page)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is never reported as a failure.
                throw e
            } catch (e: Exception) {
                if (isActive && epoch == generation && account == owner() && visible()) {
                    job = null
                    failure(e)
                }
            }
        }
        // The job is recorded before it starts so a fast completion can clear it.
        job = request
        request.start()
    }
}
