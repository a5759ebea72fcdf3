/*
 * Lists the session control modes, each with the string that encoded preferences store.
 */
package cloud.miridex.lume

enum class AndroidSessionControlMode(val wireName: String) {
    GAMEPAD("gamepad"),
    CLICK("tactile");
}
