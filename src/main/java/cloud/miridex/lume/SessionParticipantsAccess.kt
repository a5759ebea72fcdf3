/*
 * An immutable pair of a host-allowed flag and a list of friend invites.
 */
package cloud.miridex.lume

data class SessionParticipantsAccess(
    val hostAllowed: Boolean,
    val invites: List<FriendInvite>,
)
