/*
 * Forwards the guest flow's manage-host action to the activity's host invitations screen.
 */
package cloud.miridex.lume

internal class FriendsGuestInvitesAction(
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        activity.ouvrirInvitationsHoteFriends()
    }
}
