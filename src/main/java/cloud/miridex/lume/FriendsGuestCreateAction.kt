/*
 * Forwards the guest flow's invite-host action to the activity's Friends creation screen.
 */
package cloud.miridex.lume

internal class FriendsGuestCreateAction(
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        activity.ouvrirCreationFriends()
    }
}
