package cloud.miridex.lume

/**
 * Callable that opens the flow's applications view for the stored device.
 */
private class DeviceApplicationsAction(
    private val flow: FriendsHostFlow,
    private val device: CloudDevice,
) : () -> Unit {
    override fun invoke() = flow.applications(device)
}
