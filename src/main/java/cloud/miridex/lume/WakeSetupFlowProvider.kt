/*
 * Builds a WakeSetupFlow tied to the activity's lifecycle scope and cloud service. The account
 * lambda gives the email and login generation only when logged in outside personal browsing, and
 * null otherwise. The refresh lambda reloads devices only while logged in.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

internal class WakeSetupFlowProvider(private val activity: MainActivity) : () -> WakeSetupFlow {
    override fun invoke(): WakeSetupFlow = WakeSetupFlow(
        context = activity,
        scope = activity.lifecycleScope,
        service = CloudWakeSetupService(activity.cloud),
        account = {
            if (activity.cloud.isLoggedIn && !activity.personalBrowsing) {
                activity.cloud.email to activity.loginGeneration
            } else {
                null
            }
        },
        pair = {
            activity.ouvrirAppairage()
        },
        hosts = { activity.personalShell.navigate(PersonalRoot.HOSTS) },
        refresh = { if (activity.cloud.isLoggedIn) activity.loadDevices() },
    )
}
