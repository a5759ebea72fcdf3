/*
 * Tracks connection attempts with one atomic counter shared by all callers: begin hands out a
 * token, and any later begin or invalidate makes older tokens stale.
 */
package cloud.miridex.lume

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

internal class NativeConnectionAttempts {
    private val generation = AtomicLong()

    fun begin(): Long = generation.incrementAndGet()

    fun invalidate() {
        generation.incrementAndGet()
    }

    /**
     * Throws CancellationException once a newer begin or invalidate has run, so work for a
     * replaced attempt stops.
     */
    fun requireCurrent(attempt: Long) {
        if (generation.get() != attempt) throw CancellationException("Connexion remplacée ou fermée")
    }
}
