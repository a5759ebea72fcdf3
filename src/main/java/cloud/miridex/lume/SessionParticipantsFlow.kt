/*
 * Shows a side dialog that lists a session's participants and Friends accesses, and routes each
 * button to a callback given by the caller. open() first closes any earlier opening, draws the
 * panel without access data, then reads the access list in a coroutine and redraws when it
 * arrives. Each close() bumps a shared generation counter, cancels the read and clears the panel.
 * Every button and late read checks the generation, that the dialog is showing and that the
 * session is still current before acting. The returned callback runs only when the user leaves
 * through back or the menu button, and only if the session is still current.
 */
package cloud.miridex.lume

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class SessionParticipantsFlow(
    context: Context,
    private val scope: CoroutineScope,
) {
    val panel = FriendsGuestPanel(context)
    private val dialog = Dialog(context, R.style.Theme_Lume_Dialog)
    private var job: Job? = null
    // Bumped on every close so that stale buttons and reads from an earlier opening are ignored.
    private var generation = 0L
    /**
     * Holds the current() check from the latest open; it is reset to false on close, so a later
     * return to the menu is refused.
     */
    private var valid: () -> Boolean = { false }
    private var returned: () -> Unit = {}

    init {
        dialog.setContentView(panel)
        dialog.setCanceledOnTouchOutside(false)
        // Outside touches are ignored, so only back or cancel, the B button and the menu button
        // run this return path.
        dialog.setOnCancelListener { close(returnToMenu = true) }
        dialog.setOnKeyListener { _, code, event ->
            when (code) {
                KeyEvent.KEYCODE_BUTTON_A -> {
                    // Only ACTION_UP clicks the focused enabled view, but down and up are both
                    // consumed so the dialog's default key handling never sees them.
                    if (event.action == KeyEvent.ACTION_UP) dialog.currentFocus?.takeIf { it.isEnabled }?.performClick()
                    true
                }
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_UP) close(returnToMenu = true)
                    true
                }
                else -> false
            }
        }
    }

    val isShowing: Boolean get() = dialog.isShowing

    fun close(returnToMenu: Boolean = false) {
        // Checked before valid is reset below, or the return would always be refused.
        val returnAllowed = returnToMenu && valid()
        generation += 1
        job?.cancel()
        job = null
        panel.clear()
        if (isShowing) dialog.dismiss()
        valid = { false }
        if (returnAllowed) returned()
        // Cleared after the single call, so a later close cannot run this callback again.
        returned = {}
    }

    fun open(
        info: SessionParticipantsContext,
        current: () -> Boolean,
        read: suspend () -> SessionParticipantsAccess,
        invite: () -> Unit,
        manage: (String) -> Unit,
        transfer: () -> Unit,
        leave: () -> Unit,
        returned: () -> Unit,
    ) {
        // Closes without returning, so the previous opening's returned callback is dropped and not
        // invoked.
        close()
        if (!current()) return
        valid = current
        this.returned = returned
        dialog.show()
        dialog.window?.apply {
            val metrics = panel.resources.displayMetrics
            // In landscape the panel is 360 dp wide and sits at the right edge; in portrait it
            // fills the width.
            setLayout(if (metrics.widthPixels > metrics.heightPixels) panel.dp(360) else ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.END)
        }
        // Captured per opening; after any close, token no longer equals generation and owned()
        // fails.
        val token = generation
        fun owned() = isShowing && token == generation && current()

        fun render(access: SessionParticipantsAccess? = null, notice: String? = null) {
            with(panel) {
                page("Participants et accès", info.host)
                button("Retour au menu", always = true) { if (owned()) close(returnToMenu = true) }
                message("Source : ${info.source}\nToi : ${info.role}")
                message("La liste des récepteurs réellement connectés n’est pas fournie par Helio. Les accès Friends ci-dessous ne prouvent pas qu’une personne regarde actuellement l’image.")
                notice?.let(panel::notice)
                if (info.mayTransfer) button("Passer les commandes", always = true) { if (owned()) { close(); transfer() } }
                // Access is null on the first render and after a failed read, so management stays
                // hidden until a successful read grants host access.
                if (!info.mayManage || access == null || !access.hostAllowed || info.deviceId == null) {
                    message(
                        when {
                            !info.mayManage -> "Ce rôle ne permet pas d’inviter ni de retirer un accès depuis cette session."
                            access == null -> "Droits hôte non vérifiés : gestion indisponible pour l’instant."
                            else -> "Le service n’accorde pas l’accès hôte Friends à ce compte."
                        }
                    )
                } else {
                    val visible = access.invites.filter { it.deviceId == info.deviceId && !it.finished }
                    if (visible.isEmpty()) message("Aucun accès Friends non terminé retourné pour ce PC.")
                    // Caps the list, e.g. 73 visible accesses show 50 entries plus the note below.
                    visible.take(50).forEach { item ->
                        message("${item.guestDisplayName ?: "Invitation non réclamée"}\n${friendStatusLabel(item)}\n${item.permissions.allowedTargets.joinToString()}\n${friendPermissionSummary(item.permissions)}")
                        button("Examiner cet accès · ${item.guestDisplayName ?: "Invitation"}", always = true) {
                            if (owned()) { close(); manage(item.id) }
                        }
                    }
                    if (visible.size > 50) message("Les 50 premiers accès sont affichés. Le gestionnaire Friends conserve la liste complète.")
                    button("Inviter · choisir une application", always = true) { if (owned()) { close(); invite() } }
                    message("L’invitation demandera de choisir et confirmer une application de ce PC ; elle ne partage pas automatiquement tout le bureau affiché.")
                }
                button("Actualiser les accès", always = true) {
                    // Reopening closes first, which cancels the pending read, then draws again and
                    // starts a fresh read.
                    if (owned()) open(info, current, read, invite, manage, transfer, leave, returned)
                }
                button("Quitter cette session…", always = true) { if (owned()) { close(); leave() } }
                focusEntry()
            }
        }

        render()
        if (!info.mayManage || info.deviceId == null) return
        // Started lazily so the job is stored before its body can run, and the finally block can't
        // clear it before that assignment.
        scope.launch(start = CoroutineStart.LAZY) {
            try {
                val access = read()
                // A cancellation during read() is thrown here instead of redrawing.
                ensureActive()
                if (owned()) render(access = access)
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation is not shown as a failed read.
                throw cancelled
            } catch (error: Exception) {
                if (owned()) render(notice = "Lecture indisponible. Aucun accès n’a été modifié.")
            } finally {
                // A newer opening's job is left in place when this older coroutine finishes.
                if (token == generation) job = null
            }
        }.also { job = it }.start()
    }
}
