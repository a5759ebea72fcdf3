package cloud.miridex.lume

/**
 * Callable that closes the flow when invoked, with no other effect.
 */
private class CloseFlowAction(
    private val flow: FriendsHostFlow,
) : () -> Unit {
    override fun invoke() = flow.close()
}
