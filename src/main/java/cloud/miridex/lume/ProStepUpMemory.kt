package cloud.miridex.lume

/**
 * Holds the one observable step-up authorization in process memory.
 *
 * Every [clear] or [begin] starts a new generation, so a grant committed with an older ticket is rejected.
 */
class ProStepUpMemory {
    private var generation: Long = 0
    private var grant: ProStepUpGrant? = null

    @Synchronized
    fun clear() {
        generation += 1
        grant = null
    }

    @Synchronized
    fun begin(): Long {
        clear()
        return generation
    }

    @Synchronized
    fun commit(ticket: Long, value: ProStepUpGrant): Boolean {
        // A ticket taken before any later clear or begin no longer matches, so its grant is
        // dropped and false returned.
        if (ticket != generation) return false
        grant = value
        return true
    }

    /**
     * An expired grant stays stored but reads as null; expiry equal to nowSeconds already counts
     * as expired.
     */
    @Synchronized
    fun current(nowSeconds: Long): ProStepUpGrant? =
        grant?.takeIf { it.expiresAtSeconds > nowSeconds }
}
