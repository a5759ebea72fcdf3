package cloud.miridex.lume

import android.widget.Toast

/** Clic droit envoyé à l'hôte. */
internal class SettingsSecondaryClickCallback(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        // Le clic ne part que si la session est pilotable et la souris autorisée.
        val activeSession = activity.session
        val activePermissions = activity.activeFriendPermissions
        // A null permission set lets the click through; otherwise its mouse flag decides.
        val sent = activeSession?.canControl == true &&
            (activePermissions == null || activePermissions.mouse) &&
            activity.sendFriendAwareInput(DesktopTouchContract.mouse(button = "right"))
        // Not sent (no control any more, mouse not granted, or refused by the channel): a short toast.
        if (!sent) {
            Toast.makeText(
                activity,
                "Clic secondaire non envoyé : commandes indisponibles.",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
