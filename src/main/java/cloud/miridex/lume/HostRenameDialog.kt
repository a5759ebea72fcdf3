/*
 * Builds the rename dialog and tracks it through three states: editing, waiting for the server,
 * and confirmed. The save button validates the name locally and hands it to the submit callback.
 * The caller then reports the outcome through success or failure. Both of those methods do nothing
 * visible once the dialog has been dismissed.
 */
package cloud.miridex.lume

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText

/** Dialogue dédié à l'édition du nom du PC dans Lume. */
internal class HostRenameDialog(
    context: Context,
    hostName: String,
    submit: (String) -> Unit,
) {
    /**
     * True from a submitted name until success or failure is called. While it is set, further taps
     * on save are ignored.
     */
    private var pending = false
    /**
     * Set once success is called and never cleared, so the dialog cannot submit again after the
     * server has confirmed.
     */
    private var completed = false
    val input = EditText(context).apply {
        setText(hostName)
        setSingleLine(true)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        contentDescription = "Nom du PC dans Lume"
        setSelectAllOnFocus(true)
        setTextColor(LumeMenuChrome.title)
        setPadding(LumeMenuChrome.dp(context, 24), LumeMenuChrome.dp(context, 16), LumeMenuChrome.dp(context, 24), LumeMenuChrome.dp(context, 16))
    }
    /**
     * Both buttons are built with null listeners. The save button's real handler is attached in
     * the show listener.
     */
    val dialog: AlertDialog = AlertDialog.Builder(context, R.style.Theme_Lume_Dialog)
        .setTitle("Renommer le PC dans Lume")
        .setMessage("Ce nom sera visible sur les appareils de ton compte. Le nom Windows, l’appairage et la session ne changent pas. De 1 à 64 caractères.")
        .setView(input)
        .setNegativeButton("Annuler", null)
        .setPositiveButton("Enregistrer", null)
        .create()
    /**
     * Invoked on every dismissal, whether the user closes the dialog with the negative button or
     * the caller calls dismiss.
     */
    var onDismiss: (() -> Unit)? = null

    init {
        // Stops a stray tap outside the dialog from closing it while the user is editing.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { onDismiss?.invoke() }
        dialog.setOnShowListener {
            // Focus is requested after layout, and only if the dialog is still open, idle and not
            // finished.
            input.post { if (dialog.isShowing && !pending && !completed) input.requestFocus() }
            // Replacing the button's own click listener keeps the dialog open after a tap, so it
            // can show progress and results.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Guards against double taps and against clicks arriving after dismissal or
                // completion.
                if (!dialog.isShowing || pending || completed) return@setOnClickListener
                val name = normalizedHostName(input.text.toString()) ?: run {
                    input.error = "Saisis de 1 à 64 caractères, sans retour à la ligne."
                    return@setOnClickListener
                }
                input.error = null
                // Locks the input and the save button before calling submit, so only one request
                // is in flight.
                pending = true
                input.isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = "Fermer le suivi"
                dialog.setMessage("Vérification et enregistrement… Fermer le suivi n’annule pas une demande déjà envoyée.")
                submit(name)
            }
        }
    }

    val isShowing: Boolean get() = dialog.isShowing
    fun show() = dialog.show()
    fun dismiss() = dialog.dismiss()

    /**
     * Marks completion even when the dialog is already closed, then updates the visible dialog
     * only if it is still showing.
     */
    fun success() {
        pending = false
        completed = true
        if (!dialog.isShowing) return
        dialog.setMessage("Nom confirmé par le serveur. La session et l’appairage sont conservés.")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.GONE
        val close = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        close.text = "Terminé"
        close.requestFocus()
    }

    /**
     * Leaves completed false and re-enables editing and saving, so the user can submit again with
     * the same or an edited name.
     */
    fun failure() {
        pending = false
        if (!dialog.isShowing) return
        input.isEnabled = true
        dialog.setMessage("Résultat non confirmé. L’ancien nom reste affiché ; le serveur a peut-être reçu la demande. Réessaie pour vérifier avant tout nouvel envoi.")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
            text = "Vérifier et réessayer"
            isEnabled = true
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = "Fermer"
        input.requestFocus()
    }
}
