/*
 * Pulses haptics only for a changed nonzero direction or a press that was not already active.
 */
package cloud.miridex.lume

object TouchHapticPolicy {
    fun shouldPulseDirection(previous: Int, next: Int): Boolean =
        next != 0 && next != previous

    fun shouldPulsePress(alreadyActive: Boolean): Boolean = !alreadyActive
}
