/*
 * Builds the gyro aiming options for the controller screen from the activity's current state,
 * re-read on every invocation. Gyro aim is allowed only when the session is live and controllable
 * and runs in GAME usage. Friend mouse permission must be granted or absent, and no switch or
 * session action may be running. A null session makes the check false.
 */
package cloud.miridex.lume

internal class ControllerOptionsFactory(
    private val activity: MainActivity
) : () -> ControllerOptions {

    override fun invoke(): ControllerOptions = ControllerOptions(
        gyroAvailable = activity.gyroAim.isAvailable,
        gyroAllowed = activity.session?.canControl == true &&
            activity.session?.estConnectee() == true &&
            activity.sessionUsage == NativeSessionUsage.GAME &&
            (activity.activeFriendPermissions?.mouse ?: true) &&
            !activity.basculeEnCours &&
            !activity.sessionActions.busy,
        gyroEnabled = activity.sessionPreferences.gyroAimEnabled,
        scope = buildString {
            // Example: with no cloud device and a usage label X, the scope reads "PC connecté ·
            // X".
            append(activity.activeCloudDevice?.name ?: "PC connecté")
            append(" · ").append(activity.sessionUsage.label)
            // A null preference scope counts as not application-specific, so no suffix is added.
            if (activity.sessionPreferenceScope?.isApplicationSpecific == true) {
                append(" · cette application")
            }
        }
    )
}
