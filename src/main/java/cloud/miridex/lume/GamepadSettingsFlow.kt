package cloud.miridex.lume

import android.view.InputDevice

/**
 * Ids whose device has vanished or has no gamepad or joystick source are dropped; axes are
 * deduplicated and capped at 24.
 */
internal fun controllerEndpoints(): List<ControllerEndpoint> =
    InputDevice.getDeviceIds().toList().mapNotNull { identifier ->
        InputDevice.getDevice(identifier)
            ?.takeIf { controllerSource(it.sources) }
            ?.let { device ->
                ControllerEndpoint(
                    id = device.id,
                    name = device.name,
                    profile = CorrespondanceManette.cle(device),
                    axes = device.motionRanges
                        .filter { controllerSource(it.source) }
                        .map { it.axis }
                        .distinct()
                        .take(24),
                )
            }
    }

/**
 * Each flag must be present in full, so a source sharing only some of its bits does not match.
 */
internal fun controllerSource(source: Int): Boolean =
    source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
        source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
