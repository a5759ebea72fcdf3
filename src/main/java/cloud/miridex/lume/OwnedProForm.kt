/*
 * Shows a secure dialog that hosts a LumeFormPanel for one account and runs requests on the
 * caller's scope, applying a result only while the same account still owns the form. page binds
 * the dialog to the current account on first show and starts each new page. run launches a request
 * that checks capabilities first, then rechecks ownership after each suspension. Two counters
 * guard against stale work: generation retires pending requests, and window makes sure only the
 * latest showing's dismissal clears the form. exited runs only when a close asks for a refresh.
 */
package cloud.miridex.lume

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class OwnedProForm(
    context: Context,
    private val scope: CoroutineScope,
    private val account: () -> Pair<String, Long>?,
    private val capabilities: suspend () -> AccountCapabilities,
    private val exited: () -> Unit
) {
    val panel = LumeFormPanel(context)
    private val dialog = Dialog(context, R.style.Theme_Lume_Dialog)
    /**
     * Account captured when the dialog was shown. Every action compares it with account(), so
     * switching accounts stops pages and results from applying.
     */
    private var owner: Pair<String, Long>? = null
    private var request: Job? = null
    /**
     * Bumped by invalidate. A running request keeps its own copy and drops its result once this
     * value moves on.
     */
    private var generation = 0L
    /**
     * Counts showings and closes, so a dismissal from an earlier showing cannot clear a reopened
     * form.
     */
    private var window = 0L
    /**
     * Stops requestClose from adding the warning and its button a second time.
     */
    private var discardVisible = false

    init {
        dialog.setContentView(panel)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { requestClose() }
        dialog.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                // Back first hides the keyboard, then asks to close the form.
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B -> {
                    // Acting only on ACTION_UP, while consuming both down and up, keeps one press
                    // from firing twice.
                    if (event.action == KeyEvent.ACTION_UP) {
                        val insets = ViewCompat.getRootWindowInsets(panel)
                        if (insets?.isVisible(WindowInsetsCompat.Type.ime()) == true) (panel.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(panel.windowToken, 0)
                        else requestClose()
                    }
                    true
                }
                KeyEvent.KEYCODE_BUTTON_A -> {
                    // The gamepad A button clicks the focused view, and only if that view is
                    // enabled.
                    if (event.action == KeyEvent.ACTION_UP) dialog.currentFocus?.takeIf { it.isEnabled }?.performClick()
                    true
                }
                else -> false
            }
        }
    }

    val isShowing get() = dialog.isShowing

    private fun invalidate() { generation += 1; request?.cancel(); request = null }

    private fun clear() {
        invalidate()
        panel.clear()
        owner = null
        discardVisible = false
    }

    fun close(refresh: Boolean = false) {
        // Bumping window first makes the dismiss listener's ticket stale, so clear runs here once
        // and not again on dismissal.
        window += 1
        clear()
        if (isShowing) dialog.dismiss()
        if (refresh) exited()
    }

    fun requestClose() {
        // With no unsaved edits and no request in flight, the form closes at once. Otherwise a
        // warning is shown once, with a button that closes anyway.
        if (!panel.dirty && !panel.busy) return close(true)
        if (discardVisible) return
        discardVisible = true
        panel.notice(if (panel.busy) "Une demande est en cours. Fermer arrête le suivi local ; le serveur peut l’avoir reçue." else "Des modifications ne sont pas enregistrées. Tu peux continuer le formulaire ou les abandonner.")
        panel.button("Fermer et vérifier le parc") { close(true) }
    }

    fun page(title: String, description: String): Boolean {
        if (!isShowing) {
            val current = account() ?: return false
            owner = current
            val ticket = ++window
            // Only the dismissal of this showing clears the form.
            dialog.setOnDismissListener { if (ticket == window) clear() }
            dialog.show()
            dialog.window?.run {
                addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val bounds = panel.resources.displayMetrics
                setLayout(minOf(bounds.widthPixels - panel.dp(20), panel.dp(720)), minOf(bounds.heightPixels - panel.dp(48), panel.dp(760)))
            }
        }
        // When the dialog is already showing, the account must still match the owner. Otherwise no
        // page is drawn and the caller gets false.
        if (owner == null || owner != account()) return false
        // Starting a page cancels any pending request, so a late result cannot land on the new
        // page.
        invalidate()
        discardVisible = false
        panel.page(title, description)
        return true
    }

    suspend fun checkpoint() {
        currentCoroutineContext().ensureActive()
        // Called after each suspension in run. It throws when the form was closed or the account
        // changed, which ends the request without a notice.
        if (!isShowing || owner == null || owner != account()) throw CancellationException("Formulaire remplacé")
    }

    fun <T> run(label: String, allow: (AccountCapabilities) -> Boolean = { it.pro }, nonRepeatable: Boolean = false, call: suspend (AccountCapabilities) -> T, success: (T) -> Unit) {
        // Ignored while another request is busy or when the form is not owned by the current
        // account.
        if (panel.busy || !isShowing || owner == null || owner != account()) return
        invalidate()
        val current = generation
        panel.busy = true
        panel.notice(label)
        // A lazy start lets request be assigned before the body can run and reset it to null.
        request = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val accountCapabilities = capabilities()
                checkpoint()
                if (!runCurrent(current)) return@launch
                // Pro is required whatever allow says. A refusal marks the form uncertain instead
                // of calling the server.
                if (!accountCapabilities.pro || !allow(accountCapabilities)) {
                    request = null
                    panel.busy = false
                    panel.uncertain()
                    panel.notice("Droit indisponible ou modifié. Reviens au parc pour vérifier ton accès.")
                    return@launch
                }
                val value = call(accountCapabilities)
                checkpoint()
                if (!runCurrent(current)) return@launch
                request = null
                panel.busy = false
                success(value)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (runCurrent(current)) {
                    request = null
                    panel.busy = false
                    // For example, a CloudException with status 403 marks the form uncertain. A
                    // status of 500 only shows the notice, unless nonRepeatable is set.
                    if (nonRepeatable || (error is CloudException && error.status in setOf(401, 403, 428))) panel.uncertain()
                    panel.notice("Résultat non confirmé. Le serveur peut avoir reçu la demande : vérifie le parc ou l’état de sécurité avant de recommencer. Le brouillon reste ici jusqu’à fermeture.")
                }
            }
        }
        request?.start()
    }

    private fun runCurrent(ticket: Long) = generation == ticket && isShowing && owner != null && owner == account()
    fun result(title: String, message: String) { if (!page(title, message)) return; panel.button("Retour au parc", primary = true) { close(true) }; panel.focusEntry() }
    fun cancelButton() { panel.button("Retour sans enregistrer") { requestClose() }; panel.focusEntry() }
}
