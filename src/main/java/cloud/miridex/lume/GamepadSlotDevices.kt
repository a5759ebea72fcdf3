/*
 * Maps a slot number to the reader's input devices for that slot.
 */
package cloud.miridex.lume

import android.view.InputDevice

internal class GamepadSlotDevices(private val reader: GamepadReader) : (Int) -> List<InputDevice> {
    override fun invoke(slot: Int) = reader.devicesForSlot(slot)
}
