package cloud.miridex.lume

/**
 * Callable that opens the flow's settings for the stored device and app.
 */
private class SettingsAction(
    private val flow: FriendsHostFlow,
    private val device: CloudDevice,
    private val app: RunningApp,
) : () -> Unit {
    override fun invoke() { flow.settings(device, app) }
}
