/*
 * Implements FriendsGuestService by forwarding each call, with its arguments unchanged, to the
 * shared CloudClient. The guest side only claims, reads, accepts and activates invites; it never
 * creates or approves them.
 */
package cloud.miridex.lume

internal class CloudFriendsGuestService(
    private val cloud: CloudClient,
) : FriendsGuestService {
    override suspend fun capabilities(): AccountCapabilities = cloud.accountCapabilities()

    override suspend fun list(): List<FriendInvite> = cloud.listFriendParticipations()

    override suspend fun claim(code: String): FriendInvite = cloud.claimFriendInvite(code)

    override suspend fun get(id: String): FriendInvite = cloud.getFriendInvite(id)

    override suspend fun accept(id: String): FriendInvite = cloud.acceptFriendInvite(id)

    override suspend fun activate(id: String): FriendActivation = cloud.activateFriendInvite(id)
}
