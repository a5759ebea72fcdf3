/*
 * Holds the orientation, reduced-motion and haptics settings that are read and saved as one value.
 */
package cloud.miridex.lume

data class DeviceAppearance(
    val orientation: AndroidOrientationMode,
    val reducedMotion: Boolean,
    val haptics: Boolean,
)
