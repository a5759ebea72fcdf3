/*
 * Tracks one bootstrap attempt at a time: begin starts a new generation and returns it as a
 * ticket, and markSlow and finish act only for the current active ticket, so callbacks from
 * superseded or cancelled attempts are rejected.
 */
package cloud.miridex.lume

import android.os.SystemClock

class BootstrapState(
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    var active = false
        private set
    var slow = false
        private set

    private var generation = 0L
    private var startedMs = 0L

    fun begin(): Long {
        active = true
        slow = false
        startedMs = now()
        generation += 1
        return generation
    }

    fun owns(ticket: Long): Boolean = active && ticket == generation

    fun markSlow(ticket: Long): Boolean {
        // Reports slow at most once per attempt, and only after at least 4 seconds since begin.
        if (!owns(ticket) || slow || now() - startedMs < 4_000L) return false
        slow = true
        return true
    }

    fun finish(ticket: Long): Boolean {
        if (!owns(ticket)) return false
        active = false
        return true
    }

    fun cancel() {
        generation += 1
        active = false
        slow = false
    }
}
