package cloud.miridex.lume

import android.widget.Toast

/** Clic droit envoyé à l'hôte. */
internal class SettingsSecondaryClickCallback(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        // Le clic ne part que si la session est pilotable et la souris autorisée.
        val activeSession = activity.session
        val activePermissions = activity.activeFriendPermissions
        // A null permission set lets the click through; otherwise its mouse flag decides.
        if (activeSession?.canControl == true &&
            (activePermissions == null || activePermissions.mouse)
        ) {
            // A false return means the input was not sent, so the user gets a short toast.
            if (!activity.sendFriendAwareInput(DesktopTouchContract.mouse(button = "right"))) {
                Toast.makeText(
                    activity,
                    "Clic secondaire non envoyé : commandes indisponibles.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
