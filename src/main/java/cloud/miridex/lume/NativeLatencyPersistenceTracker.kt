/*
 * Reports a condition as persistent once it has stayed bad without a break for thresholdSeconds.
 */
package cloud.miridex.lume

internal class NativeLatencyPersistenceTracker(
    private val thresholdSeconds: Long = 10L,
) {
    private var badSinceElapsedSeconds: Long? = null

    fun observe(badCondition: Boolean, seconds: Long): Boolean {
        if (!badCondition) {
            badSinceElapsedSeconds = null
            return false
        }
        // The first bad observation records its start time. With the default of 10, bad readings
        // at 5 and 15 return true, but a good reading in between resets the start.
        val startedAt = badSinceElapsedSeconds ?: seconds.also {
            badSinceElapsedSeconds = it
        }
        return seconds - startedAt >= thresholdSeconds
    }
}
