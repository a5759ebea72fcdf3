/*
 * Turns analog stick samples passed to step into dpad key codes, emitting a key when a direction
 * is entered and repeating it while held; reset forgets the held direction.
 */
package cloud.miridex.lume

import android.view.KeyEvent
import kotlin.math.abs
import kotlin.math.max

/** Stick-to-dpad translation with an initial delay before faster repeats. */
class ConsoleStickNavigation {
    private var direction: Int? = null
    private var nextAt = 0L

    fun reset() {
        direction = null
        nextAt = 0
    }

    fun step(x: Float, y: Float, timeMs: Long): Int? {
        if (!x.isFinite() || !y.isFinite() || max(abs(x), abs(y)) < 0.35f) {
            reset()
            return null
        }
        // Between the release and press thresholds the current state is kept.
        if (max(abs(x), abs(y)) < 0.55f) return null
        // The larger axis wins; a tie such as x = y = 0.6 falls to the vertical branch, giving
        // DOWN.
        val next = if (abs(x) > abs(y)) {
            if (x > 0f) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        } else if (y > 0f) {
            KeyEvent.KEYCODE_DPAD_DOWN
        } else {
            KeyEvent.KEYCODE_DPAD_UP
        }
        if (next != direction) {
            direction = next
            nextAt = timeMs + 350
            return next
        }
        // A press at 1000 ms repeats at 1350, then 1470, 1590.
        if (timeMs < nextAt) return null
        nextAt = timeMs + 120
        return next
    }
}
