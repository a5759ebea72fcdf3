/*
 * Declares suspending calls for sharing a cloud device through invites: read account capabilities,
 * devices and running apps, then create, approve, finish, list and fetch invites by id.
 */
package cloud.miridex.lume

interface FriendsHostService {
    suspend fun capabilities(): AccountCapabilities
    suspend fun devices(): List<CloudDevice>
    suspend fun applications(device: CloudDevice): List<RunningApp>
    suspend fun create(device: CloudDevice, seconds: Int, permissions: FriendPermissions, email: String): FriendInviteCreated
    suspend fun approve(id: String, permissions: FriendPermissions): FriendInvite
    suspend fun finish(id: String, refuse: Boolean): FriendInvite
    suspend fun list(): List<FriendInvite>
    suspend fun get(id: String): FriendInvite
}
