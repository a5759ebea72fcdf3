/*
 * Pairs a newly created invite with its code and join path.
 */
package cloud.miridex.lume

data class FriendInviteCreated(
    val invite: FriendInvite,
    val code: String,
    val joinPath: String,
)
