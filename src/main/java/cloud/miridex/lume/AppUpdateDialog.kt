package cloud.miridex.lume

import android.app.Activity
import android.app.Dialog
import android.view.KeyEvent
import android.view.ViewGroup

/**
 * Shows AppUpdater's states and drives it: check, download, then install. Installing during a
 * session goes through confirmClose first. `afterCheck` runs each time the dialog closes.
 */
internal class AppUpdateDialog(
    private val activity: Activity,
    private val confirmClose: (valid: () -> Boolean, close: () -> Unit, cancel: () -> Unit) -> Unit,
    private val cursorHide: () -> Unit,
    private val cursorShow: () -> Unit,
    private val afterCheck: () -> Unit,
) {
    private val panel = FriendsGuestPanel(activity)
    private val dialog = Dialog(activity, R.style.Theme_Lume_Dialog)
    private var operation: UpdateOperation? = null
    // A downloaded APK not handed to the installer yet; deleted when the dialog closes.
    private var prepared: AppUpdater.Prepared? = null
    // Bumped on every state shown and on close, so a late state or a stale button is ignored.
    private var generation = 0L

    init {
        dialog.setContentView(panel)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { close(cancelled = true) }
        dialog.setOnKeyListener { _, code, event ->
            when (code) {
                KeyEvent.KEYCODE_BUTTON_A -> {
                    if (event.action == KeyEvent.ACTION_UP) dialog.currentFocus?.takeIf { it.isEnabled }?.performClick()
                    true
                }
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_UP) close()
                    true
                }
                else -> false
            }
        }
    }

    /** Opens the dialog and checks the manifest; does nothing while the dialog is already shown. */
    fun open() {
        if (dialog.isShowing) return
        cursorHide()
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        verifier()
    }

    private fun verifier() {
        prepared?.let { AppUpdater.discard(activity, it) }
        prepared = null
        val token = page("Recherche d’une mise à jour…")
        panel.button("Annuler", always = true) { close() }
        operation = AppUpdater.verifier(activity) { etat -> if (token == generation) afficher(etat) }
    }

    private fun afficher(etat: AppUpdater.Etat) {
        when (etat) {
            AppUpdater.Etat.AJour -> {
                page("Lume est à jour sur cet appareil.")
                panel.button("Fermer", primary = true) { close() }
            }
            is AppUpdater.Etat.Disponible -> {
                val release = etat.release
                page("Version ${release.versionName} disponible.")
                if (release.notes.isNotBlank()) panel.message(release.notes)
                panel.message("Le paquet est vérifié (empreinte et certificat) avant que l’installateur Android ne s’ouvre.")
                panel.button("Télécharger", primary = true) { telecharger(release) }
                panel.button("Plus tard") { close() }
            }
            is AppUpdater.Etat.Progression -> {
                // Progress only rewrites the notice, so the Annuler button keeps its focus.
                panel.notice(etat.pourcent?.let { "Téléchargement… $it %" } ?: "Téléchargement en cours…")
            }
            is AppUpdater.Etat.Prete -> {
                prepared = etat.artifact
                page("Version ${etat.artifact.release.versionName} prête à installer.")
                panel.message("Android te demandera de confirmer l’installation.")
                panel.button("Installer", primary = true) { installer(etat.artifact) }
                panel.button("Plus tard") { close() }
            }
            AppUpdater.Etat.InstallateurOuvert -> {
                // The installer now owns the file: it is not deleted on close.
                prepared = null
                page("Installateur Android ouvert. Confirme l’installation pour terminer.")
                panel.button("Fermer", primary = true) { close() }
            }
            is AppUpdater.Etat.Echec -> {
                page(etat.message)
                panel.button("Réessayer", primary = true) { verifier() }
                panel.button("Fermer") { close() }
            }
        }
        panel.focusEntry()
    }

    private fun telecharger(release: AppUpdater.Release) {
        val token = page("Téléchargement en cours…")
        panel.button("Annuler", always = true) { close() }
        panel.focusEntry()
        operation = AppUpdater.telecharger(activity, release) { etat -> if (token == generation) afficher(etat) }
    }

    private fun installer(artifact: AppUpdater.Prepared) {
        val token = generation
        // The dialog may have moved on or closed while the session question was open.
        val valid = { token == generation && dialog.isShowing && prepared === artifact }
        confirmClose(valid, {
            if (valid()) {
                val shown = page("Ouverture de l’installateur…")
                operation = AppUpdater.installer(activity, artifact) { etat -> if (shown == generation) afficher(etat) }
            }
        }, {
            if (valid()) panel.notice("Session conservée. Installation non lancée.")
        })
    }

    // Shows a new state: the running operation is dropped, and the panel restarts with `notice`.
    private fun page(notice: String): Long {
        operation?.cancel()
        operation = null
        generation += 1
        panel.page("Mise à jour de Lume", "Vérification, téléchargement et installation de l’application Android.")
        panel.notice(notice)
        return generation
    }

    private fun close(cancelled: Boolean = false) {
        // A cancel by the system reaches here after the dialog is hidden.
        if (!cancelled && !dialog.isShowing) return
        generation += 1
        operation?.cancel()
        operation = null
        prepared?.let { AppUpdater.discard(activity, it) }
        prepared = null
        panel.clear()
        dialog.dismiss()
        cursorShow()
        afterCheck()
    }
}
