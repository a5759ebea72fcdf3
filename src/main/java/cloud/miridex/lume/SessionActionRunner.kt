/*
 * Runs at most one suspend action at a time in the given scope and reports its result through a
 * callback. Each start claims the slot with a fresh ticket. A result is delivered only while that
 * ticket still owns the slot. Calling cancel drops ownership, so a late result is discarded.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Single-slot action coordinator; a ticket object marks the action that currently owns the slot. */
internal class SessionActionRunner(private val scope: CoroutineScope) {
    private var owner: Any? = null
    private var job: Job? = null

    val busy: Boolean get() = owner != null

    fun <T> start(
        eligible: () -> Boolean,
        execute: suspend () -> T,
        finished: (Result<T>) -> Unit
    ): Boolean {
        if (busy || !scope.isActive || !eligible()) return false
        val ticket = Any()
        owner = ticket
        // Started lazily so job is stored before the body can run; an eager body finishing at once
        // could clear the slot first and leave a stale job behind.
        val launched = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Ordinary exceptions become a failed result; cancellation propagates.
                val result = try {
                    Result.success(execute())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
                // A cancel during execute throws here instead of delivering the result.
                ensureActive()
                // The slot is freed before finished runs, so the callback can start a new action.
                if (owner === ticket && eligible()) {
                    owner = null
                    job = null
                    finished(result)
                }
            } finally {
                if (owner === ticket) {
                    owner = null
                    job = null
                }
            }
        }
        job = launched
        // Frees the slot even when the job is cancelled before its body, and its finally, ever
        // run.
        launched.invokeOnCompletion {
            if (owner === ticket) {
                owner = null
                job = null
            }
        }
        launched.start()
        return true
    }

    fun cancel() {
        owner = null
        val actionJob = job
        job = null
        actionJob?.cancel()
    }
}
