/*
 * Builds a confirmation dialog for revoking a PC association and moves it through three states:
 * asking, pending after the positive button calls confirm, and settled once the owner calls
 * success or failure. The positive button's listener is attached in the show listener, replacing
 * the builder's default so a click keeps the dialog open. The pending and completed flags block a
 * second request. The owner must report each confirm call back through success or failure, and it
 * learns of closing through onDismiss.
 */
package cloud.miridex.lume

import android.app.AlertDialog
import android.content.Context
import android.view.View

/**
 * Asks before revoking a PC association. Once the request is sent, closing the dialog only
 * stops following it; success or failure updates the dialog in place.
 */
class AssociationRemovalDialog(
    context: Context,
    hostName: String,
    activeSession: Boolean,
    confirm: () -> Unit
) {
    val dialog: AlertDialog
    /**
     * Built once so that failure can repeat the same consequences beneath the error.
     */
    private val explanation = buildString {
        append(
            "Retirer $hostName révoque son association à ton compte, sur TOUS tes appareils " +
                "— pas seulement cet Android.\n\n" +
                "Il faudra réassocier Helio pour retrouver cet accès. Le PC reste allumé " +
                "et ses applications ne sont pas fermées.\n\n"
        )
        // Only a live session gets the extra warning about this Android's own connection closing.
        if (activeSession) {
            append("La connexion de cet Android à ce PC sera fermée lorsque le retrait sera confirmé.\n\n")
        }
        append(
            "La révocation est transmise au relais ; l’arrêt immédiat des sessions sur les " +
                "autres appareils n’est pas garanti."
        )
    }
    /**
     * pending is set only while a request is in flight. completed is set after success and failure
     * never clears it, so a finished removal cannot be sent again.
     */
    private var pending = false
    private var completed = false

    var onDismiss: (() -> Unit)? = null

    init {
        dialog = AlertDialog.Builder(context, R.style.Theme_Lume_Dialog)
            .setTitle("Retirer l’association ?")
            .setMessage(explanation)
            .setNegativeButton("Conserver", null)
            .setPositiveButton("Retirer du compte", null)
            .create()
        // Only outside taps are blocked; the back action still dismisses, because the dialog stays
        // cancelable.
        dialog.setCanceledOnTouchOutside(false)
        // onDismiss is read when the dialog closes, so the owner may assign it after construction.
        dialog.setOnDismissListener { onDismiss?.invoke() }
        dialog.setOnShowListener {
            // Start from the non-destructive control. A confirmed removal keeps focus on
            // a button that remains visible and changes labels in place.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Drops repeat taps while a request is pending or after success, and drops taps on
                // a hidden dialog.
                if (!isShowing || pending || completed) return@setOnClickListener
                pending = true
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = "Fermer le suivi"
                dialog.setMessage(
                    "Vérification puis demande de retrait…\n\n" +
                        "Fermer ce suivi n’annule pas une demande déjà envoyée. Aucun PC ne " +
                        "disparaîtra de la liste sans réponse confirmée."
                )
                // Called after the pending state is shown, so a synchronous success or failure
                // overwrites the pending text rather than being overwritten by it.
                confirm()
            }
        }
    }

    val isShowing get() = dialog.isShowing

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    /**
     * The flags change before the visibility check, so a closed dialog still records the
     * completion.
     */
    fun success(message: String) {
        pending = false
        completed = true
        if (!isShowing) return
        dialog.setMessage("$message\nChoisis un autre PC pour un prochain lancement.")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.GONE
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).apply {
            text = "Terminé"
            requestFocus()
        }
    }

    /**
     * Clears pending but not completed, and re-enables the positive button so the user can retry.
     */
    fun failure(message: String) {
        pending = false
        if (!isShowing) return
        dialog.setMessage("$message\n\n$explanation")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
            text = "Vérifier et réessayer"
            isEnabled = true
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).apply {
            text = "Conserver la liste"
            requestFocus()
        }
    }
}
