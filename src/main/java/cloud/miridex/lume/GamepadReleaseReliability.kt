/*
 * Reports a same-slot change from active input to neutral; RETRY_DELAYS_MS holds delays of 50, 150
 * and 350 ms.
 */
package cloud.miridex.lume

internal object GamepadReleaseReliability {
    val RETRY_DELAYS_MS = longArrayOf(50L, 150L, 350L)

    fun shouldRetry(previous: GamepadSnapshot, current: GamepadSnapshot): Boolean =
        previous.slot == current.slot && !previous.isNeutral && current.isNeutral
}
