package cloud.miridex.lume

/**
 * Callable that starts the flow's create step when invoked.
 */
private class CreateFlowAction(
    private val flow: FriendsHostFlow,
) : () -> Unit {
    override fun invoke() = flow.create()
}
