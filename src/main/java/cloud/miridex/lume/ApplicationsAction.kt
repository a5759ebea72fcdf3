/*
 * Callable that opens the flow's applications view for the stored device.
 */
package cloud.miridex.lume

private class ApplicationsAction(
    private val flow: FriendsHostFlow,
    private val device: CloudDevice,
) : () -> Unit {
    override fun invoke() { flow.applications(device) }
}
