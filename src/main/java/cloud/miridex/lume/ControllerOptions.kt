/*
 * Immutable value holding gyro availability, permission and enabled flags plus a scope.
 */
package cloud.miridex.lume

data class ControllerOptions(
    val gyroAvailable: Boolean,
    val gyroAllowed: Boolean,
    val gyroEnabled: Boolean,
    val scope: String,
)
