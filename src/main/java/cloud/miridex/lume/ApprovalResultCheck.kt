/*
 * Callback for an approval result: require throws unless the returned invite has the approved
 * invite's id, then the flow shows the server's state with a note to review again if rights
 * changed.
 */
package cloud.miridex.lume

private class ApprovalResultCheck(
    private val invite: FriendInvite,
    private val flow: FriendsHostFlow,
) : (FriendInvite) -> Unit {
    override fun invoke(result: FriendInvite) {
        require(result.id == invite.id)
        flow.detail(result, "État retourné par le serveur affiché ci-dessus. Si les droits ont changé, examine à nouveau la demande.")
    }
}
