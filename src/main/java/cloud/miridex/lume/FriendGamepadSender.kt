/*
 * Forwards a gamepad snapshot to sendFriendAwareGamepad and returns its Boolean result.
 */
package cloud.miridex.lume

internal class FriendGamepadSender(private val activity: MainActivity) : (GamepadSnapshot) -> Boolean {
    override fun invoke(snapshot: GamepadSnapshot) = activity.sendFriendAwareGamepad(snapshot)
}
