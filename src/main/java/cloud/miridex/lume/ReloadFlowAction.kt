package cloud.miridex.lume

/**
 * Callable that reloads by running the flow's create step when invoked.
 */
private class ReloadFlowAction(
    private val flow: FriendsHostFlow,
) : () -> Unit {
    override fun invoke() = flow.create()
}
