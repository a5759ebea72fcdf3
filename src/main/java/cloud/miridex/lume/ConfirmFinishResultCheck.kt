package cloud.miridex.lume

/**
 * Callback for a finish result: after require checks the id, the flow shows the returned invite
 * with a message picked by result.finished, a confirmation when true, otherwise a prompt to reread
 * the state before retrying.
 */
private class ConfirmFinishResultCheck(
    private val invite: FriendInvite,
    private val flow: FriendsHostFlow,
) : (FriendInvite) -> Unit {
    override fun invoke(result: FriendInvite) {
        require(result.id == invite.id)
        flow.detail(
            result,
            if (result.finished) {
                "Fermeture confirmée par le service. Cela ne constitue pas une mesure de coupure du flux distant."
            } else {
                "Fermeture non confirmée. Relis l’état actuel avant de recommencer."
            },
        )
    }
}
