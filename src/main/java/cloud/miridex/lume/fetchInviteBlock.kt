/*
 * Suspends to read the invite's current server state by its id.
 */
package cloud.miridex.lume

private suspend fun fetchInviteBlock(
    flow: FriendsHostFlow,
    invite: FriendInvite,
): FriendInvite = flow.service.get(invite.id)
