/*
 * Reacts to gamepads being added, removed or changed. Every event refreshes gamepad settings, and
 * add or remove events adjust the touch controls.
 */
package cloud.miridex.lume

import android.hardware.input.InputManager
import android.view.View

class ManetteListener(private val activity: MainActivity) : InputManager.InputDeviceListener {
    override fun onInputDeviceRemoved(deviceId: Int) {
        activity.gamepad.onDeviceRemoved(deviceId)
        activity.gamepadSettings.devicesChanged()
        // The stream control mode is reapplied only when no gamepad remains, the launcher is
        // hidden and a session exists.
        if (!GamepadReader.anyGamepadConnected() && activity.launcher.visibility != View.VISIBLE && activity.session != null) activity.appliquerModeControleStream()
    }
    override fun onInputDeviceAdded(deviceId: Int) {
        activity.gamepadSettings.devicesChanged()
        if (GamepadReader.anyGamepadConnected() && !activity.clickMode) activity.touchpad.visibility = View.GONE
    }
    override fun onInputDeviceChanged(deviceId: Int) {
        activity.gamepadSettings.devicesChanged()
    }
}
