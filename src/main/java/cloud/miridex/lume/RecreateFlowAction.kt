package cloud.miridex.lume

/**
 * Callable that runs the flow's create step again when invoked.
 */
private class RecreateFlowAction(
    private val flow: FriendsHostFlow,
) : () -> Unit {
    override fun invoke() = flow.create()
}
