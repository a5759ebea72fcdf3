package cloud.miridex.lume

// Re-reads the invite and approves it only while it still waits for the host with an unchanged scope.
private suspend fun approveInviteBlock(
    flow: FriendsHostFlow,
    invite: FriendInvite,
    permissions: FriendPermissions,
): FriendInvite {
    val current = flow.service.get(invite.id)
    flow.checkpoint()
    require(current.id == invite.id)
    if (!current.waitingForHost || !friendScopeUnchanged(invite, current)) return current
    require(friendPermissionsRestricted(current.permissions, permissions))
    return flow.service.approve(invite.id, permissions)
}
