/*
 * Writes one DiagLog line for each gamepad or joystick key event and each move event, but only
 * when enabled. Both entry points share the device formatter, so each line begins with id, vendor,
 * product, name and source mask.
 */
package cloud.miridex.lume

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import java.util.Locale

object GamepadRawTelemetry {
    /**
     * Infix and binds tighter than ==, so each mask test is done before the ||.
     */
    private fun isGamepad(source: Int): Boolean =
        source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
            source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK

    fun logKey(event: KeyEvent, enabled: Boolean) {
        if (!enabled || !isGamepad(event.source)) return
        // Any action other than down or up is logged with value -1.
        val value = when (event.action) {
            KeyEvent.ACTION_DOWN -> 1
            KeyEvent.ACTION_UP -> 0
            else -> -1
        }
        DiagLog.add(
            "gamepad-raw ${device(event.deviceId, event.device)} button[index=${event.keyCode} " +
                "name=${KeyEvent.keyCodeToString(event.keyCode)} scan=${event.scanCode} " +
                "value=$value action=${event.action} repeat=${event.repeatCount}]",
        )
    }

    fun logMotion(event: MotionEvent, enabled: Boolean) {
        if (!enabled || !isGamepad(event.source) || event.action != MotionEvent.ACTION_MOVE) return
        // A null device gives no axes. One axis can appear under several sources, so duplicates
        // are dropped before sorting by axis id. Each value is the current sample with six
        // decimals, and history samples are only counted.
        val axes = event.device?.motionRanges.orEmpty()
            .asSequence()
            .filter { isGamepad(it.source) }
            .distinctBy { it.axis }
            .sortedBy { it.axis }
            .joinToString(",") { range ->
                "${range.axis}:${MotionEvent.axisToString(range.axis)}=" +
                    "%.6f".format(Locale.US, event.getAxisValue(range.axis))
            }
        DiagLog.add(
            "gamepad-raw ${device(event.deviceId, event.device)} axes[index:name=value {$axes}] " +
                "history=${event.historySize}",
        )
    }

    /**
     * Missing device fields print as 0 or empty, and the name has whitespace runs collapsed to one
     * space and is cut to 80 characters, so the log entry stays on one line.
     */
    private fun device(id: Int, device: InputDevice?): String =
        "device[id=$id vendor=${device?.vendorId ?: 0} product=${device?.productId ?: 0} " +
            "name=${device?.name.orEmpty().replace(Regex("\\s+"), " ").take(80)} " +
            "source=0x${device?.sources?.toString(16) ?: "0"}]"
}
