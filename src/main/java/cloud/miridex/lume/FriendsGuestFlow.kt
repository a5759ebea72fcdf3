/*
 * Runs the guest side of Friends in a secure dialog: a hub, code entry, the invite list, invite
 * details, a polling wait for the host, and activation that hands off to launchSession. Every page
 * change passes through page, whose invalidate bumps generation and cancels the running request.
 * Each network step runs in operation or the poll, captures generation as a ticket, and touches
 * the panel only while current(ticket) holds. Scope is re-read around each server call with
 * friendScopeUnchanged and friendCanLaunch, so the guest acts only on the rights last shown.
 */
package cloud.miridex.lume

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Any status not listed, including an empty one, gets the last, fallback label.
 */
fun friendStatusLabel(invite: FriendInvite): String = when (invite.status) {
    "active" -> "Acc\u00e8s actif"
    "guest_accepted" -> "Accord de l\u2019h\u00f4te attendu"
    "pending" -> "Code \u00e0 transmettre"
    "approved" -> "Acc\u00e8s autoris\u00e9 par l\u2019h\u00f4te"
    "claimed" -> "Invitation \u00e0 examiner"
    "refused" -> "Demande refus\u00e9e"
    "expired" -> "Invitation expir\u00e9e"
    "stopped" -> "Acc\u00e8s arr\u00eat\u00e9"
    else -> "\u00c9tat non reconnu \u00b7 acc\u00e8s ferm\u00e9"
}

/**
 * Lists granted rights in fixed order, joined by a middle dot; for example, video and gamepad give
 * image · manette. No rights gives the fallback text.
 */
fun friendPermissionSummary(permissions: FriendPermissions): String = buildList {
    if (permissions.video) add("image")
    if (permissions.audio) add("son de l\u2019application")
    if (permissions.gamepad) add("manette")
    if (permissions.keyboard) add("clavier")
    if (permissions.mouse) add("souris")
}.joinToString(" \u00b7 ").ifEmpty { "Aucun droit" }

/**
 * True when no control right is granted; video and audio play no part.
 */
fun friendWatchOnly(permissions: FriendPermissions): Boolean =
    !permissions.gamepad && !permissions.keyboard && !permissions.mouse

/**
 * Accepts 1 to 128 characters of ASCII letters, digits, dot, underscore, hyphen or space, with no
 * leading or trailing space, and rejects the four listed whole-screen names in any case. So
 * Desktop fails, and so does a value with a trailing space.
 */
fun friendApplicationTarget(value: String): Boolean = value.length in 1..128 &&
    value == value.trim() &&
    value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._- " } &&
    value.lowercase() !in setOf("desktop", "bureau", "screen", "monitor")

/**
 * Compares only identity and scope, so status, duration, expiry and display names may differ.
 * permissions uses data class equality, so the same targets in another order count as a change.
 */
fun friendScopeUnchanged(before: FriendInvite, after: FriendInvite): Boolean =
    before.id == after.id &&
        before.deviceId == after.deviceId &&
        before.mode == after.mode &&
        before.permissionVersion == after.permissionVersion &&
        before.permissions == after.permissions

/**
 * The invite must be activatable and allow video, and the target must pass friendApplicationTarget
 * and appear exactly in allowedTargets.
 */
fun friendCanLaunch(invite: FriendInvite, target: String): Boolean =
    invite.canActivate &&
        invite.permissions.video &&
        friendApplicationTarget(target) &&
        target in invite.permissions.allowedTargets

/**
 * Picks the text by CloudException status. Any other throwable, such as the
 * IllegalArgumentException thrown by require in this flow, gets the last, generic message.
 */
fun friendFailureMessage(error: Throwable): String = when ((error as? CloudException)?.status) {
    401 -> "La connexion au compte doit \u00eatre renouvel\u00e9e. Ferme ce parcours puis reconnecte-toi."
    403 -> "Ce compte n\u2019est pas autoris\u00e9 pour cette invitation. Aucun acc\u00e8s n\u2019a \u00e9t\u00e9 ouvert."
    404 -> "Invitation introuvable, expir\u00e9e ou service indisponible. Demande un nouveau code \u00e0 ton ami."
    409 -> "L\u2019invitation a chang\u00e9 ou ce code a d\u00e9j\u00e0 \u00e9t\u00e9 utilis\u00e9. V\u00e9rifie Mes invitations avant de recommencer."
    429 -> "Trop de demandes. Attends un moment avant de r\u00e9essayer."
    else -> "R\u00e9ponse non confirm\u00e9e. V\u00e9rifie le r\u00e9seau, puis Mes invitations avant de recommencer : le serveur a pu recevoir la demande."
}

/**
 * account returns null when no one is signed in, and any other value must stay equal to owner for
 * work to continue. now supplies milliseconds for the activation expiry check.
 */
internal class FriendsGuestFlow(
    context: Context,
    private val scope: CoroutineScope,
    private val service: FriendsGuestService,
    private val account: () -> Pair<String, Long>?,
    private val scan: (EditText) -> Unit,
    private val fieldChanged: (EditText?) -> Unit,
    private val launchSession: (FriendInvite, FriendActivation, String) -> Unit,
    private val inviteHost: () -> Unit,
    private val manageHost: () -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    val panel = FriendsGuestPanel(context)
    private val dialog = Dialog(context, R.style.Theme_Lume_Dialog)
    /**
     * Bumped by invalidate; operations and polls capture it as a ticket and stop touching the
     * panel once it moves.
     */
    private var generation = 0L
    /**
     * Bumped by close and by every show, so only the dismiss listener of the current showing runs
     * clearLocal.
     */
    private var windowGeneration = 0L
    /**
     * The account captured when the dialog opened; if account() later returns anything else,
     * current and ensureWindow refuse further work.
     */
    private var owner: Pair<String, Long>? = null
    /**
     * Job of the running operation or poll, cancelled by invalidate. The job nulls it before
     * calling a page, so that page's invalidate does not cancel the job itself.
     */
    private var request: Job? = null
    /**
     * Last capabilities seen; operation refreshes it before each call, and the default back action
     * returns to hub with it.
     */
    private var rights = AccountCapabilities()
    /**
     * The invite as it was shown when the guest sent a request; detail uses it to warn when the
     * host has since changed the scope.
     */
    private var requested: FriendInvite? = null
    /**
     * Run by the B and Back keys when no soft keyboard is open; each page call replaces it.
     */
    private var back: () -> Unit = { close() }

    init {
        dialog.setContentView(panel)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { close() }
        dialog.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                // Clicks the focused, enabled view on key up. Both down and up return true, so no
                // other handler sees them.
                KeyEvent.KEYCODE_BUTTON_A -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        dialog.currentFocus
                            ?.takeIf { it.isEnabled }
                            ?.performClick()
                    }
                    true
                }
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        // An open soft keyboard is hidden first, so Back closes it before leaving
                        // the page.
                        val imeVisible = ViewCompat.getRootWindowInsets(panel)
                            ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                        if (imeVisible) {
                            val imm = panel.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            imm?.hideSoftInputFromWindow(panel.windowToken, 0)
                        } else {
                            back()
                        }
                    }
                    true
                }
                else -> false
            }
        }
    }

    val isShowing: Boolean get() = dialog.isShowing

    /**
     * windowGeneration moves before dismiss, so the dismiss listener sees a stale ticket and
     * clearLocal runs only once.
     */
    fun close() {
        windowGeneration += 1L
        clearLocal()
        if (dialog.isShowing) dialog.dismiss()
    }

    /**
     * Cancels work and makes every ticket stale but keeps the dialog, its owner and its page. busy
     * is cleared so the buttons respond again.
     */
    fun suspendForBackground() {
        if (!isShowing) return
        invalidate()
        panel.busy = false
        panel.notice(
            "Suivi suspendu pendant le passage en arrière-plan. " +
                "Aucun accès ne s’ouvrira automatiquement. Vérifie l’état de l’invitation " +
                "avant de poursuivre.",
        )
    }

    private fun clearLocal() {
        invalidate()
        fieldChanged(null)
        panel.clear()
        owner = null
        requested = null
    }

    private fun invalidate() {
        generation += 1L
        request?.cancel()
        request = null
    }

    /**
     * Returns false when the ticket is old, the dialog is hidden, or the signed-in account differs
     * from owner, for example after an account switch.
     */
    private fun current(ticket: Long): Boolean =
        ticket == generation && isShowing && owner != null && owner == account()

    /**
     * When the dialog is already showing, returns whether the same account still owns it.
     * Otherwise it needs an account, records it as owner and opens the dialog. Width is the
     * smaller of the screen width less panel.dp(20) and panel.dp(720); height is the smaller of
     * the screen height less panel.dp(48) and panel.dp(760).
     */
    private fun ensureWindow(): Boolean {
        if (isShowing) return owner != null && owner == account()
        val pair = account() ?: return false
        owner = pair
        val ticket = ++windowGeneration
        // A later show or a close moves windowGeneration, so this listener then skips clearLocal.
        dialog.setOnDismissListener { if (ticket == windowGeneration) clearLocal() }
        dialog.show()
        dialog.window?.let { window ->
            // Keeps the invitation details out of screenshots and recents.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val metrics = panel.resources.displayMetrics
            window.setLayout(
                minOf(metrics.widthPixels - panel.dp(20), panel.dp(720)),
                minOf(metrics.heightPixels - panel.dp(48), panel.dp(760)),
            )
        }
        return true
    }

    /**
     * Every page starts by cancelling pending work and the active field, so results meant for an
     * older page cannot draw here.
     */
    private fun page(title: String, subtitle: String, backAction: () -> Unit = { hub(rights) }) {
        invalidate()
        fieldChanged(null)
        back = backAction
        panel.page(title, subtitle)
    }

    fun hub(capabilities: AccountCapabilities) {
        if (!ensureWindow()) return
        rights = capabilities
        // The hub's own back action closes the dialog instead of returning to the hub.
        page("Lume Friends", "Une application partagée, un accès consenti.") { close() }
        if (rights.friendsHost) {
            // Host actions close this flow before handing over to inviteHost or manageHost.
            panel.button("Inviter depuis mon PC", primary = true) { close(); inviteHost() }
        }
        if (rights.friendsGuest) {
            // Joining is the primary button only when the host button is absent.
            panel.button("Rejoindre avec un code", primary = !rights.friendsHost) { code() }
            panel.button("Mes invitations") { invitations() }
        }
        if (rights.friendsHost) panel.button("Gérer mes invitations") { close(); manageHost() }
        panel.message(
            if (!rights.friendsGuest && !rights.friendsHost) {
                "Friends n’est pas disponible pour ce compte. Aucun achat ni prêt de PC n’est proposé ici."
            } else {
                "Le code permet de demander un accès. Ton ami confirme ensuite les droits. " +
                    "Le bureau, les fichiers et le presse-papiers ne sont pas partagés par ce parcours."
            },
        )
        panel.button("Retour à Personnel", always = true) { close() }
        panel.focusEntry()
    }

    fun code(initial: String = "") {
        if (!ensureWindow()) return
        page("Rejoindre un ami", "Utilise le code Friends, différent du code d’association de ton PC.")
        val entry = panel.input("Code de 8 caractères", initial)
        fieldChanged(entry)
        panel.message("Vérifier rattache l’invitation à ton compte pour en lire la portée. Cela n’accepte pas l’invitation et n’ouvre ni image ni commandes.")
        if (panel.context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            panel.button("Scanner le QR") { scan(entry) }
        }
        panel.button("Vérifier l’invitation", primary = true) {
            // Same 8-character alphabet check as friendCodeFromQr; a bad code sets a field error
            // and sends nothing.
            val value = normalizeFriendCode(entry.text.toString())
            if (value.length != 8 || value.any { it !in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" }) {
                entry.error = "Utilise les 8 caractères du code Friends."
                return@button
            }
            // The claimed invite is shown with detail.
            operation("Vérification de l’invitation…", { service.claim(value) }) { detail(it) }
        }
        panel.button("Mes invitations", always = true) { invitations() }
        panel.button("Retour", always = true) { hub(rights) }
        panel.focusEntry()
    }

    fun invitations() {
        if (!ensureWindow()) return
        page("Mes invitations", "Accès proposés par tes amis, vérifiés à la demande.")
        panel.button("Actualiser", primary = true) { invitations() }
        panel.button("Saisir un code", always = true) { code() }
        panel.button("Retour", always = true) { hub(rights) }
        // The buttons above stay while the list loads; on success the page is rebuilt with one
        // button per invite.
        operation("Lecture des invitations…", { service.list() }) { items ->
            page("Mes invitations", "Dernière lecture du service · aucun accès ouvert automatiquement.")
            if (items.isEmpty()) panel.message("Aucune invitation pour ce compte. Demande un code à ton ami.")
            items.forEach { invite ->
                panel.button("${invite.hostDisplayName} · ${invite.deviceName}\n${friendStatusLabel(invite)}") {
                    // Each invite is re-read before detail is shown, and a reply for another id
                    // throws and ends in the failure message.
                    operation("Vérification de cet accès…", { service.get(invite.id) }) {
                        if (it.id != invite.id) throw IllegalStateException("Invitation incohérente")
                        detail(it)
                    }
                }
            }
            panel.button("Actualiser") { invitations() }
            panel.button("Saisir un code") { code() }
            panel.button("Retour", always = true) { hub(rights) }
            panel.focusEntry()
        }
    }

    private fun summary(invite: FriendInvite) {
        panel.message("${invite.hostDisplayName} · ${invite.deviceName}")
        panel.message(
            "Application autorisée\n" +
                invite.permissions.allowedTargets.joinToString(" · ").ifBlank { "Aucune application annoncée" },
        )
        panel.message("${friendStatusLabel(invite)}\n${friendPermissionSummary(invite.permissions)}")
        // Shows whole minutes by integer division, so 3600 gives 60 min and 90 gives 1 min; zero
        // or negative hides the line.
        if (invite.durationSeconds > 0) {
            panel.message("Durée maximale annoncée : ${invite.durationSeconds / 60} min")
        }
        panel.message("Pas d’accès à tout le bureau, pas de transfert de fichiers ni de presse-papiers. Le code seul ne donne pas les commandes.")
    }

    private fun detail(invite: FriendInvite, notice: String? = null) {
        page("Invitation de ton ami", "Vérifie la portée avant de demander ou d’ouvrir l’accès.") { invitations() }
        summary(invite)
        notice?.let(panel::message)
        // Warns only for the same invite when its scope differs from the one the guest requested.
        requested?.takeIf { it.id == invite.id && !friendScopeUnchanged(it, invite) }?.let {
            panel.message("L’hôte a modifié les droits depuis ta demande. Relis ceux affichés ci-dessus avant de continuer.")
        }
        when {
            !invite.supportedByThisClient ->
                panel.message("Le prêt isolé n’est pas disponible sur cet APK. Aucun accès ne sera ouvert.")
            invite.canGuestAccept -> panel.button("Demander à rejoindre", primary = true) {
                operation(
                    "Envoi de ta demande à l’hôte…",
                    {
                        // Re-reads the invite and accepts only if its scope still matches the one
                        // displayed and it can still be accepted. Otherwise the fresh invite is
                        // returned unaccepted and detail redraws it.
                        val current = service.get(invite.id)
                        checkpoint()
                        require(current.id == invite.id)
                        if (!friendScopeUnchanged(invite, current) || !current.canGuestAccept) current
                        else service.accept(invite.id)
                    },
                ) { updated ->
                    require(updated.id == invite.id)
                    // Stores the version the guest saw, not the reply, so a later detail can
                    // compare against it.
                    requested = invite
                    if (updated.waitingForHost) waiting(updated)
                    else detail(updated, "L’état de l’invitation a été actualisé. Vérifie-le avant de continuer.")
                }
            }
            invite.waitingForHost -> panel.button("Attendre l’accord de l’hôte", primary = true) { waiting(invite) }
            invite.canActivate -> {
                // Without video, friendCanLaunch fails for every target, so this message replaces
                // the buttons.
                if (!invite.permissions.video) {
                    panel.message("La vidéo n’est pas autorisée. Cet accès ne peut pas être ouvert dans l’APK.")
                }
                invite.permissions.allowedTargets.filter { friendCanLaunch(invite, it) }
                    .forEach { target ->
                        val label = if (friendWatchOnly(invite.permissions)) "Regarder" else "Rejoindre"
                        panel.button("$label · $target", primary = true) { activate(invite, target) }
                    }
            }
        }
        panel.button("Actualiser cet accès") {
            operation("Vérification des droits…", { service.get(invite.id) }) {
                require(it.id == invite.id)
                detail(it)
            }
        }
        panel.button("Mes invitations", always = true) { invitations() }
        panel.button("Fermer", always = true) { close() }
        panel.focusEntry()
    }

    private fun waiting(invite: FriendInvite) {
        page("Ton ami doit accepter", "Aucune image ni aucun son avant son accord.") { invitations() }
        panel.message("${invite.hostDisplayName} · ${invite.deviceName}\n${invite.permissions.allowedTargets.joinToString(" · ")}")
        panel.message("Droits demandés : ${friendPermissionSummary(invite.permissions)}")
        panel.message("Arrêter l’attente ferme ce suivi, sans annuler la demande chez ton ami. Aucune session ne s’ouvrira automatiquement.")
        panel.button("Arrêter d’attendre", primary = true, always = true) { hub(rights) }
        panel.button("Vérifier maintenant") {
            operation("Lecture de la décision…", { service.get(invite.id) }) {
                require(it.id == invite.id)
                detail(it)
            }
        }
        panel.focusEntry()
        // Read after page has bumped generation, so the poll belongs to this page.
        val ticket = generation
        // Polls the host's decision every two seconds, for five minutes at most.
        scope.launch(start = CoroutineStart.LAZY) {
            // 150 rounds of 2 seconds is 300 seconds. current(ticket) is checked before and after
            // each read, so leaving the page or changing account stops the poll.
            repeat(150) {
                delay(2_000)
                if (!current(ticket)) return@launch
                try {
                    val fresh = service.get(invite.id)
                    if (!isActive || !current(ticket)) return@launch
                    require(fresh.id == invite.id)
                    if (!fresh.waitingForHost) {
                        // Cleared before detail so that page's invalidate does not cancel this
                        // coroutine.
                        request = null
                        detail(fresh)
                        return@launch
                    }
                    panel.notice("Accord de l’hôte toujours attendu.")
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Failures only update the notice, and the loop carries on to the next round.
                    if (current(ticket)) panel.notice("Décision non actualisée · réseau ou service indisponible. Tu peux arrêter l’attente.")
                }
            }
            if (current(ticket)) {
                request = null
                panel.notice("Pas de décision confirmée après cinq minutes. Vérifie maintenant ou retrouve la demande dans Mes invitations.")
            }
        }.also { request = it }.start()
    }

    /**
     * Makes three reads around the server activation. The scope before must match what was
     * displayed, the activation must name this invite and device and not already be expired, and
     * the scope after must match the one before. Any change returns the fresh invite with no
     * activation.
     */
    private fun activate(invite: FriendInvite, target: String) {
        operation(
            "Vérification des droits et préparation de l’accès…",
            {
                val before = service.get(invite.id)
                checkpoint()
                require(before.id == invite.id)
                if (!friendScopeUnchanged(invite, before) || !friendCanLaunch(before, target)) {
                    return@operation before to null
                }
                val activation = service.activate(invite.id)
                checkpoint()
                // Expiry is in seconds and now() is in milliseconds: at 5_500 ms now is 5 s, so an
                // expiry of 5 fails and 6 passes. A failed require ends in the generic failure
                // message.
                require(
                    activation.inviteId == invite.id &&
                        activation.deviceId == invite.deviceId &&
                        activation.expiresAtSeconds > now() / 1_000L,
                )
                val after = service.get(invite.id)
                checkpoint()
                require(after.id == invite.id)
                // If the scope changed during activation, the activation just obtained is dropped
                // and detail shows the new state.
                if (!friendScopeUnchanged(before, after) || !friendCanLaunch(after, target)) {
                    after to null
                } else {
                    after to activation
                }
            },
        ) { (after, activation) ->
            if (activation == null) {
                detail(after, "Les droits ou l’état ont changé. Aucun flux n’a été ouvert ; confirme à nouveau la portée actuelle.")
            } else {
                // close cancels and clears this flow before launchSession receives the invite,
                // activation and target captured here.
                close()
                launchSession(after, activation, target)
            }
        }
    }

    /**
     * ensureActive catches a cancelled job. current(generation) compares the counter with itself,
     * so the second test only checks that the dialog is still showing and the same account is
     * signed in. Either failure throws CancellationException, which operation rethrows without a
     * message.
     */
    private suspend fun checkpoint() {
        coroutineContext.ensureActive()
        if (!current(generation)) throw CancellationException("Parcours Friends fermé ou remplacé")
    }

    private fun <T : Any> operation(message: String, call: suspend () -> T, success: (T) -> Unit) {
        // Ignored while another operation runs or when the dialog is hidden or owned by another
        // account, so a double tap sends only one request.
        if (panel.busy || !isShowing || owner == null || owner != account()) return
        invalidate()
        val ticket = generation
        panel.busy = true
        panel.notice(message)
        // Started lazily so that request holds the job before its body runs, and this assignment
        // cannot overwrite the body's own request = null.
        scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Capabilities are re-read before every call. If the guest right is gone, the hub
                // is redrawn with the new rights and call never runs.
                val current = service.capabilities()
                if (!isActive || !current(ticket)) return@launch
                if (!current.friendsGuest) {
                    request = null
                    hub(current)
                    return@launch
                }
                rights = current
                val value = call()
                if (!isActive || !current(ticket)) return@launch
                // request is cleared before success because success usually calls page, whose
                // invalidate would otherwise cancel this job.
                request = null
                panel.busy = false
                success(value)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors from a stale ticket are dropped. For a current ticket, busy is cleared so
                // the guest can retry.
                if (current(ticket)) {
                    request = null
                    panel.busy = false
                    panel.notice(friendFailureMessage(error))
                }
            }
        }.also { request = it }.start()
    }
}
