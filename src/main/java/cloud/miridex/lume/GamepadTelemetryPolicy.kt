/*
 * Raw gamepad telemetry is enabled when either flag is set.
 */
package cloud.miridex.lume

internal fun rawGamepadTelemetryEnabled(labOpen: Boolean, sessionDebug: Boolean): Boolean =
    labOpen || sessionDebug
