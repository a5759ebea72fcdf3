/*
 * Describes a friend invite and derives its lifecycle flags from the status string; only COOP mode
 * counts as supported here, which gates guest acceptance and activation.
 */
package cloud.miridex.lume

data class FriendInvite(
    val id: String,
    val deviceId: String,
    val deviceName: String,
    val hostDisplayName: String,
    val guestDisplayName: String?,
    val guestDeviceLabel: String?,
    val mode: FriendMode,
    val status: String,
    val permissionVersion: Int,
    val permissions: FriendPermissions,
    val durationSeconds: Int,
    val expiresAt: String,
    val scheduledEndAt: String?,
) {
    val supportedByThisClient: Boolean get() = mode == FriendMode.COOP

    val canGuestAccept: Boolean get() = supportedByThisClient && status == "claimed"

    /**
     * Unlike its neighbours, this flag ignores the mode.
     */
    val waitingForHost: Boolean get() = status == "guest_accepted"

    val canActivate: Boolean get() = supportedByThisClient && (status == "approved" || status == "active")

    /**
     * Any other status, such as claimed or active, is not finished.
     */
    val finished: Boolean get() = status in setOf("stopped", "refused", "expired")
}
