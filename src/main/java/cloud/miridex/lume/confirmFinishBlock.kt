package cloud.miridex.lume

// Re-reads the invite and finishes it only if it is still open with an unchanged scope.
private suspend fun confirmFinishBlock(
    flow: FriendsHostFlow,
    invite: FriendInvite,
    refuse: Boolean,
): FriendInvite {
    val current = flow.service.get(invite.id)
    flow.checkpoint()
    require(current.id == invite.id)
    if (current.finished || !friendScopeUnchanged(invite, current) ||
        (refuse && !current.waitingForHost)
    ) return current
    return flow.service.finish(invite.id, refuse)
}
