/*
 * Implements FriendsHostService on top of CloudClient: devices come from the account inventory
 * (GET /v1/devices), and invite calls forward to the client with their arguments unchanged. Only
 * applications reaches past the account service, to the device itself.
 */
package cloud.miridex.lume

internal class CloudFriendsHostService(
    private val cloud: CloudClient,
) : FriendsHostService {
    override suspend fun capabilities(): AccountCapabilities = cloud.accountCapabilities()

    override suspend fun devices(): List<CloudDevice> = cloud.discover()

    /**
     * A new SignalingClient per call asks the device for its running apps, at the target the cloud
     * client resolves.
     */
    override suspend fun applications(device: CloudDevice): List<RunningApp> =
        SignalingClient().fetchRunningApps(cloud.connectionTarget(device))

    override suspend fun create(
        device: CloudDevice,
        seconds: Int,
        permissions: FriendPermissions,
        email: String,
    ): FriendInviteCreated = cloud.createFriendInvite(
        device.id,
        seconds,
        permissions,
        email,
    )

    override suspend fun list(): List<FriendInvite> = cloud.listFriendInvites()

    override suspend fun get(id: String): FriendInvite = cloud.getFriendInvite(id)

    override suspend fun approve(id: String, permissions: FriendPermissions): FriendInvite =
        cloud.approveFriendInvite(id, permissions)

    /**
     * One call serves both endings: refuse true goes to refuseFriendInvite, false to
     * stopFriendInvite.
     */
    override suspend fun finish(id: String, refuse: Boolean): FriendInvite =
        if (refuse) cloud.refuseFriendInvite(id) else cloud.stopFriendInvite(id)
}
