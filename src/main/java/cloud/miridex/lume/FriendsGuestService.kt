/*
 * Suspend operations on friend invites: list, fetch, accept, claim by code, activate, and read
 * account capabilities.
 */
package cloud.miridex.lume

interface FriendsGuestService {
    suspend fun capabilities(): AccountCapabilities
    suspend fun list(): List<FriendInvite>
    suspend fun get(id: String): FriendInvite
    suspend fun accept(id: String): FriendInvite
    suspend fun claim(code: String): FriendInvite
    suspend fun activate(id: String): FriendActivation
}
