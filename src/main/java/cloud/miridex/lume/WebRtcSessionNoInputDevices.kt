package cloud.miridex.lume

import android.view.InputDevice

/**
 * Always returns an empty list, whatever game flags are passed.
 */
private object WebRtcSessionNoInputDevices : (Int) -> List<InputDevice> {
    override fun invoke(gameFlags: Int): List<InputDevice> = emptyList()
}
