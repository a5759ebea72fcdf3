package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

private class WakeSetupFlowProvider(private val activity: MainActivity) : () -> WakeSetupFlow {
    override fun invoke(): WakeSetupFlow = WakeSetupFlow(
        activity = activity,
        coroutineScope = activity.lifecycleScope,
        service = CloudWakeSetupService(activity.cloud),
        currentContext = {
            if (activity.cloud.isLoggedIn && !activity.personalBrowsing) {
                // Pairing the email with the login generation makes a re-login under the same
                // email a distinct context. Logged out or personal browsing yields null.
                activity.cloud.email to activity.loginGeneration
            } else {
                null
            }
        },
        onPairRequested = {
            activity.ouvrirAppairage()
        },
        onHostsRequested = { activity.personalShell.navigate(PersonalRoot.HOSTS) },
        onAllDevicesRequested = { if (activity.cloud.isLoggedIn) activity.loadDevices() },
    )
}
