/*
 * Builds the hidden profiles panel. Back and select go through confirmerAbandonProfil, save writes
 * straight through ecrireProfil, and reset asks for confirmation first. The pending dialog is kept
 * in the activity's profilesConfirmation, which both the reset guard and the dismiss listener use.
 */
package cloud.miridex.lume

import android.view.View

import androidx.appcompat.app.AlertDialog

internal class ProfilesPanelFactory(private val activity: MainActivity) : () -> ProfilesPanel {

    override fun invoke(): ProfilesPanel = ProfilesPanel(activity).apply {
        visibility = View.GONE
        onBack = { activity.confirmerAbandonProfil { activity.fermerProfils(animateDown = true) } }
        onSelect = { scope -> activity.confirmerAbandonProfil { activity.lireProfil(scope) } }
        onSave = { scope, settings -> activity.ecrireProfil(scope, settings) }
        // Reset is ignored unless a route is open, it is the current profile, no profile action is
        // busy and no confirmation is already on screen. The positive button checks the route
        // again, so a dialog left open across a route change writes nothing.
        onReset = { scope, inherited ->
            val route = activity.profilesRoute
            if (route != null && activity.profilCourant(route) && !activity.profilesActions.busy
                && activity.profilesConfirmation?.isShowing != true
            ) {
                val dialog = AlertDialog.Builder(activity, R.style.Theme_Lume_Dialog)
                    .setTitle("Revenir à l’héritage ?")
                    .setMessage(
                        "Seule la surcharge ${if (scope.isApplicationSpecific) "de cette application" else "de ce PC"}, " +
                            "pour ${scope.usage.label} sur cet Android sera supprimée.\n\n" +
                            "Profil hérité actuellement :\n${ProfilesPanel.summary(inherited)}\n\n" +
                            "La session active reste inchangée. Les autres profils, le compte et les choix Labo sont conservés."
                    )
                    .setNegativeButton("Conserver", null)
                    .setPositiveButton("Revenir à l’héritage") { _, _ ->
                        if (activity.profilesRoute == route) activity.ecrireProfil(scope, null)
                    }
                    .create()
                activity.profilesConfirmation = dialog
                dialog.setOnDismissListener {
                    // Clears the field only if this dialog is still the stored one.
                    if (activity.profilesConfirmation === dialog) activity.profilesConfirmation = null
                }
                dialog.setOnShowListener {
                    // Focus starts on Conserver, so confirming by key keeps the override.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
                }
                dialog.show()
            }
        }
        activity.ancrer(this)
    }
}
