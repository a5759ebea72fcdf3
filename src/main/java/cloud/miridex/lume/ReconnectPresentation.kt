/*
 * Tracks one reconnect episode. begin starts it only once and returns its generation ticket, and
 * accepts rejects tickets from earlier episodes. decisionDue turns true after decisionAfterMs, 15
 * seconds by default. clear bumps the generation, so old tickets fail.
 */
package cloud.miridex.lume

internal class ReconnectPresentation(private val decisionAfterMs: Long = 15_000) {
    var generation = 0L
        private set
    var startedAt: Long? = null
        private set
    val active: Boolean get() = startedAt != null

    fun begin(now: Long): Long {
        if (startedAt == null) {
            generation += 1
            startedAt = now
        }
        return generation
    }

    fun accepts(ticket: Long): Boolean = startedAt != null && ticket == generation

    fun decisionDue(now: Long): Boolean = startedAt?.let { now - it >= decisionAfterMs } == true

    fun clear() {
        generation += 1
        startedAt = null
    }
}
