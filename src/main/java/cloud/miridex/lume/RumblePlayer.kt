/*
 * Plays rumble commands on a vibrator chosen per slot. It tries a device supplied for that slot
 * first, then the slot-th vibrating gamepad or joystick by sorted device id, then the phone's
 * vibrator. Both strengths merge into one one-shot amplitude, and zero strength cancels.
 */
package cloud.miridex.lume

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.InputDevice

/**
 * Plays rumble commands through Android's InputDevice/Vibrator APIs,
 * falling back to the system vibrator when no controller can vibrate.
 */
class RumblePlayer(
    context: Context,
    private val devicesForSlot: (Int) -> List<InputDevice> = { emptyList() },
) {
    private val fallback = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    private fun target(slot: Int): Vibrator {
        devicesForSlot(slot).firstOrNull { it.vibrator.hasVibrator() }?.vibrator?.let { return it }
        val gamepads = InputDevice.getDeviceIds().sorted().mapNotNull { id ->
            InputDevice.getDevice(id)?.takeIf { device ->
                device.sources and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK) != 0
            }?.takeIf { it.vibrator.hasVibrator() }?.vibrator
        }
        // For example, slot 2 with only two vibrating gamepads falls back to the phone vibrator.
        return gamepads.getOrNull(slot) ?: fallback
    }

    fun play(command: RumbleCommand) {
        val vibrator = target(command.slot)
        if (!vibrator.hasVibrator()) return
        if (command.low == 0 && command.high == 0) {
            vibrator.cancel()
            return
        }
        // For example, low 40 and high 200 give amplitude 200 for the whole duration.
        val amplitude = maxOf(command.low, command.high).coerceIn(1, 255)
        // createOneShot rejects a zero duration, so 0 ms becomes 1 ms.
        vibrator.vibrate(VibrationEffect.createOneShot(
            command.durationMs.coerceAtLeast(1L), amplitude))
    }

    fun stop() {
        InputDevice.getDeviceIds().forEach { id ->
            InputDevice.getDevice(id)?.vibrator?.cancel() }
        fallback.cancel()
    }
}
