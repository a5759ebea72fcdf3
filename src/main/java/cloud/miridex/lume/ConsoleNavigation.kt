package cloud.miridex.lume

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.InputDevice
import android.view.WindowManager

/** True on a TV, or when a gamepad/joystick is present and either the display is landscape
 *  or the controller is built into the device. */
fun hasConsoleControls(context: Context): Boolean {
    if ((context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
    ) return true
    // Uses the display mode's physical size, not the current rotation; a missing service or mode
    // counts as not landscape.
    val landscapeDisplay = (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
        ?.defaultDisplay?.mode?.let { it.physicalWidth > it.physicalHeight } == true
    return InputDevice.getDeviceIds()
        .asList().mapNotNull(InputDevice::getDevice)
        .any { device ->
            (landscapeDisplay ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !device.isExternal)
            ) && (
                device.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                    device.supportsSource(InputDevice.SOURCE_JOYSTICK)
            )
        }
}
