/*
 * Builds the update dialog. Its close check asks before ending a live session, and its hooks hide
 * touch controls and restore them afterwards.
 */
package cloud.miridex.lume

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

internal class AppUpdateDialogFactory(private val activity: MainActivity) : () -> AppUpdateDialog {
    override fun invoke(): AppUpdateDialog = AppUpdateDialog(
        activity,
        confirmClose = { valid, close, cancel ->
            if (activity.target == null && !activity.preparationActive && !activity.reconnectPresentation.active) {
                if (valid()) close()
                return@AppUpdateDialog
            }
            val generation = activity.sessionUiGeneration
            AlertDialog.Builder(activity, R.style.Theme_Lume_Dialog)
                .setTitle("Fermer la connexion pour installer ?")
                .setMessage("La connexion locale sera fermée. Les applications restent ouvertes sur le PC. Si un écran virtuel existe, sa restauration sera demandée mais doit être vérifiée.")
                .setNegativeButton("Garder la session") { _, _ -> cancel() }
                .setPositiveButton("Fermer et installer") { _, _ ->
                    if (!valid() || generation != activity.sessionUiGeneration) {
                        // The generation captured when the prompt opened must still match. A
                        // session that changed meanwhile is therefore not closed by an old prompt.
                        cancel()
                        return@setPositiveButton
                    }
                    activity.fermerConnexionLocale()
                    activity.showDevices("Connexion fermée pour la mise à jour. Installation à confirmer dans Android.")
                    close()
                }
                .setOnCancelListener { cancel() }
                .create()
                .apply {
                    // Focus starts on keeping the session, so a stray confirm does not close it.
                    setOnShowListener { getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus() }
                    show()
                }
        },
        cursorHide = { activity.masquerControlesTactiles() },
        cursorShow = {
            if (activity.appResumed) activity.devicePreferencesFlow.foreground()
            if (activity.appResumed && !activity.panneauOuvert()) activity.appliquerModeControleStream()
        }
    ) { activity.ouvrirApresVerificationMaj() }
}
