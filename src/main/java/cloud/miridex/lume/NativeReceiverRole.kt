/*
 * Roles sent as receiver_role by wireValue; only CONTROLLER grants control.
 */
package cloud.miridex.lume

enum class NativeReceiverRole(val wireValue: String) {
    CONTROLLER("controller"),
    SPECTATOR("spectator"),
}
