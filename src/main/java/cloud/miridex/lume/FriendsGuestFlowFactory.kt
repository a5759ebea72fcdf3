/*
 * Assembles a new guest Friends flow on each call. The flow is bound to the activity lifecycle
 * scope, so its coroutines end with the activity. A cloud-backed guest service comes from the
 * activity's cloud client. Scanning, field, launch and host callbacks are fresh handlers that
 * route back to the activity.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

internal class FriendsGuestFlowFactory(
    private val activity: MainActivity
) : () -> FriendsGuestFlow {

    override fun invoke(): FriendsGuestFlow = FriendsGuestFlow(
        context = activity,
        scope = activity.lifecycleScope,
        service = CloudFriendsGuestService(activity.cloud),
        account = FriendsGuestPairingProvider(activity),
        scan = FriendsGuestCameraInputHandler(activity),
        fieldChanged = FriendsGuestPairingInputHandler(activity),
        launchSession = FriendsGuestActivationHandler(activity),
        inviteHost = FriendsGuestCreateAction(activity),
        manageHost = FriendsGuestInvitesAction(activity)
    )
}
