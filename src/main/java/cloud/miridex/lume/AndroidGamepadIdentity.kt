/*
 * Identifies one Android input endpoint so it can be matched to a slot.
 */
package cloud.miridex.lume

data class AndroidGamepadIdentity(
    val logicalId: Int,
    val descriptor: String,
    val controllerNumber: Int,
    val profileKey: String,
    val hasGamepadSource: Boolean,
    val hasJoystickSource: Boolean
)
