package cloud.miridex.lume

/**
 * Shows the invite in detail only when both its id and device id match the expected values; on any
 * mismatch, require throws first.
 */
private class SessionInviteCheck(
    private val inviteId: String,
    private val deviceId: String,
    private val flow: FriendsHostFlow,
) : (FriendInvite) -> Unit {
    override fun invoke(value: FriendInvite) {
        require(value.id == inviteId && value.deviceId == deviceId)
        flow.detail(value)
    }
}
