package cloud.miridex.lume

/**
 * Shows a freshly read invite in detail once require confirms it keeps the original invite's id.
 */
private class DetailFreshCheck(
    private val invite: FriendInvite,
    private val flow: FriendsHostFlow,
) : (FriendInvite) -> Unit {
    override fun invoke(fresh: FriendInvite) {
        require(fresh.id == invite.id)
        flow.detail(fresh)
    }
}
