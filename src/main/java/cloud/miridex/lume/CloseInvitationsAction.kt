package cloud.miridex.lume

/**
 * Callable that closes the flow when invoked, with no other effect.
 */
private class CloseInvitationsAction(
    private val flow: FriendsHostFlow,
) : () -> Unit {
    override fun invoke() = flow.close()
}
