package cloud.miridex.lume

/**
 * Génération logique d'une tentative de connexion. [next] ouvre une nouvelle
 * génération, [cancel] invalide la courante : seule la génération courante est
 * acceptée par [accepts].
 */
class ConnectionAttemptEpoch {
    private var current = 0L

    fun next(): Long {
        current += 1L
        return current
    }

    fun accepts(epoch: Long): Boolean = current == epoch

    /**
     * Incrementing invalidates every issued epoch, and the next call to next() skips a value:
     * next() returns 1, cancel() runs, then next() returns 3.
     */
    fun cancel() {
        current += 1L
    }
}
