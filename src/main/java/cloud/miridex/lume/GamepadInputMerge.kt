/*
 * Pure helpers that merge gamepad readings: pick an axis from two sources, combine key and analog
 * triggers, and fold hat axes into a four-bit direction mask carried across events.
 */
package cloud.miridex.lume

object GamepadInputMerge {
    private const val HAT_X_MASK: Int = 0x000C
    private const val HAT_Y_MASK: Int = 0x0003
    private const val HAT_THRESHOLD: Float = 0.5f

    /**
     * A null primary falls back to the fallback, and both null yields 0.0.
     */
    fun preferredAxis(primary: Double?, fallback: Double?): Double = primary ?: fallback ?: 0.0

    /**
     * The larger value wins, so either a pressed key or the analog axis can drive the trigger.
     */
    fun combinedTrigger(key: Double, axis: Double): Double = maxOf(key, axis)

    /**
     * Only a reported axis has its bits cleared and rebuilt, so the other axis keeps its bits from
     * previous; example: previous 0x0001 with hatX -1.0 gives 0x0005.
     */
    fun updateHat(previous: Int, hasHatX: Boolean, hatX: Float, hasHatY: Boolean, hatY: Float): Int {
        var hat = previous
        if (hasHatX) {
            hat = hat and HAT_X_MASK.inv()
            if (hatX < -HAT_THRESHOLD) hat = hat or 0x0004
            if (hatX > HAT_THRESHOLD) hat = hat or 0x0008
        }
        if (hasHatY) {
            hat = hat and HAT_Y_MASK.inv()
            if (hatY < -HAT_THRESHOLD) hat = hat or 0x0001
            if (hatY > HAT_THRESHOLD) hat = hat or 0x0002
        }
        return hat
    }
}
