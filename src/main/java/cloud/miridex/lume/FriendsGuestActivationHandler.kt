/*
 * Switches the activity into a Friends guest session. It stops ticket refresh, leaves pro mode,
 * and stores the invite's id, target and permissions. It then starts the connection.
 */
package cloud.miridex.lume

/** Démarre la session invitée vers l'application de l'hôte Friends. */
internal class FriendsGuestActivationHandler(
    private val activity: MainActivity
) : (FriendInvite, FriendActivation, String) -> Unit {

    override fun invoke(invite: FriendInvite, activation: FriendActivation, friendTarget: String) {
        activity.stopTicketRefresh()
        activity.proSessionActive = false
        activity.activeFriendInviteId = invite.id
        activity.activeFriendTarget = friendTarget
        activity.activeFriendPermissions = invite.permissions
        activity.sessionApplicationIdentity = friendTarget
        // Scope and device are cleared, so ControllerOptionsFactory's label falls back to "PC
        // connecté". Friend permissions now gate its gyro check.
        activity.sessionPreferenceScope = null
        activity.activeCloudDevice = null
        // State is set first, so the session starts with the guest context already in place.
        activity.startSession(
            activation.connectionTarget(friendTarget),
            "Connexion à l’application de ${invite.hostDisplayName}…"
        )
    }
}
