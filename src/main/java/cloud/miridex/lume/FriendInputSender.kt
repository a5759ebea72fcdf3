/*
 * Forwards input JSON to sendFriendAwareInput and returns its Boolean result.
 */
package cloud.miridex.lume

internal class FriendInputSender(private val activity: MainActivity) : (String) -> Boolean {
    override fun invoke(json: String): Boolean = activity.sendFriendAwareInput(json)
}
