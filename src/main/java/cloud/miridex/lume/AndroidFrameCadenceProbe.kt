/*
 * Collects intervals between successive timestamps into a fixed-size window and, once it fills,
 * summarizes it outside the lock, keeping the result as the latest summary. reset bumps a
 * generation counter, so a summary whose window began before a reset is dropped. snapshot reports
 * the event count, the time since the last timestamp and the latest summary while it is fresh.
 */
package cloud.miridex.lume

/**
 * Diagnostic Android léger : mesure les intervalles entre timestamps de
 * présentation, sans conserver les trames.
 */
class AndroidFrameCadenceProbe(
    private val windowSize: Int = 300,
    private val staleAfterNs: Long = 3_000_000_000L,
) {
    init {
        require(windowSize > 0) { "windowSize doit être positif" }
        require(staleAfterNs > 0L) { "staleAfterNs doit être positif" }
    }

    private val lock = Any()
    private val intervalsMs = ArrayList<Double>(windowSize)
    private var lastTimestampNs: Long? = null
    private var eventCount: Long = 0L
    private var latestSummary: AndroidFrameCadenceSummary? = null
    private var generation: Long = 0L

    fun record(timestampNs: Long): AndroidFrameCadenceSummary? {
        var summaryInput: List<Double>? = null
        var recordGeneration = -1L
        synchronized(lock) {
            val previous = lastTimestampNs
            // The first timestamp only seeds lastTimestampNs, and an equal or earlier one empties
            // the partial window.
            if (previous != null && timestampNs > previous) {
                intervalsMs += (timestampNs - previous) / 1_000_000.0
                // With windowSize 120, the 121st timestamp closes the window, and the copy lets
                // the list be cleared before summarizing.
                if (intervalsMs.size >= windowSize) {
                    summaryInput = intervalsMs.toList()
                    intervalsMs.clear()
                    recordGeneration = generation
                }
            } else if (previous != null) {
                // Horloge non monotone : ne jamais fabriquer une durée.
                intervalsMs.clear()
            }
            lastTimestampNs = timestampNs
            eventCount += 1L
        }

        // Summarizing runs outside the lock, so other calls can proceed meanwhile.
        val summary = summaryInput?.let(AndroidFrameCadenceMath::summarize) ?: return null
        return synchronized(lock) {
            // Un reset pendant le calcul invalide cette fenêtre : ses
            // intervalles précèdent le reset.
            if (generation == recordGeneration) {
                latestSummary = summary
                summary
            } else {
                null
            }
        }
    }

    fun snapshot(nowNs: Long): AndroidFrameCadenceSnapshot = synchronized(lock) {
        // A clock reading before the last timestamp gives age 0, never a negative age.
        val ageNs = lastTimestampNs?.let { (nowNs - it).coerceAtLeast(0L) }
        AndroidFrameCadenceSnapshot(
            eventCount = eventCount,
            ageMs = ageNs?.div(1_000_000L),
            summary = latestSummary?.takeIf { ageNs != null && ageNs <= staleAfterNs },
        )
    }

    fun reset() {
        synchronized(lock) {
            lastTimestampNs = null
            intervalsMs.clear()
            eventCount = 0L
            latestSummary = null
            // Makes any summary still being computed by record be discarded.
            generation += 1L
        }
    }
}
