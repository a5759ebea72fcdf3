package cloud.miridex.lume

/**
 * Callable that opens the flow's invitations view when invoked.
 */
private class InvitationsAction(
    private val flow: FriendsHostFlow,
) : () -> Unit {
    override fun invoke() = flow.invitations()
}
