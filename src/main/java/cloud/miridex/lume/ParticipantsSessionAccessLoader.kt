/*
 * Suspend loader for participants access. It fetches account capabilities and, for a friends host,
 * the friend invite list, then returns both in a SessionParticipantsAccess.
 */
package cloud.miridex.lume

internal suspend fun loadParticipantsSessionAccess(
    mayManage: Boolean,
    activity: MainActivity,
    owner: LabCampaignContext,
    engine: WebRtcSession,
    id: String,
    controller: Boolean,
    guest: Boolean,
): SessionParticipantsAccess {
    // Throws IllegalStateException before any network call if the session is stale or managing is
    // not allowed.
    check(
        MainActivity.ouvrirParticipantsSessionCurrent(
            activity = activity,
            owner = owner,
            engine = engine,
            id = id,
            controller = controller,
            guest = guest,
        ) && mayManage
    )
    val capabilities = activity.cloud.accountCapabilities()
    // Checked again after the suspending call because the session may have changed while it
    // waited; mayManage is not checked again.
    check(
        MainActivity.ouvrirParticipantsSessionCurrent(
            activity = activity,
            owner = owner,
            engine = engine,
            id = id,
            controller = controller,
            guest = guest,
        )
    )
    val friendsHost = capabilities.friendsHost
    // Non-hosts get an empty list without a second request.
    val invites = if (capabilities.friendsHost) {
        activity.cloud.listFriendInvites()
    } else {
        emptyList()
    }
    return SessionParticipantsAccess(friendsHost, invites)
}
