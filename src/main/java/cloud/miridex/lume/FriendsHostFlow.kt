/*
 * Runs a host-side dialog for sharing one application on an online Helio PC with friends. The user
 * picks a PC and a running application, sets rights and duration, gets a one-time code as text and
 * QR, then lists, inspects, approves or stops invitations. Every page is drawn into one panel
 * inside one Dialog. Every service call goes through operationWithFailure, which stamps a
 * generation ticket and drops results once the page, dialog, account or session constraint
 * changes. Entry points call open() first, and each page calls page() before adding buttons. The
 * top-level helpers decide code validity and whether one permission set only narrows another.
 */
package cloud.miridex.lume

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

import java.text.DateFormat
import java.time.Instant
import java.util.Date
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
 * account supplies the signed-in identity or null, and it is compared with owner on every check,
 * so a different pair mid-flow ends the flow. By default share opens the system chooser with the
 * link as plain text, with FLAG_ACTIVITY_NEW_TASK so startActivity also works from a context that
 * is not an activity.
 */
internal class FriendsHostFlow(
    context: Context,
    private val scope: CoroutineScope,
    internal val service: FriendsHostService,
    private val account: () -> Pair<String, Long>?,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val share: (String) -> Unit = { link ->
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link),
                null,
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    },
) {
    val panel = FriendsGuestPanel(context)
    private val dialog = Dialog(context, R.style.Theme_Lume_Dialog)
    // Account captured by open(), null once cleared. Every check requires it to equal account()
    // again, so switching accounts invalidates all pending work.
    private var owner: Pair<String, Long>? = null
    // Capabilities from the latest successful capability read in operationWithFailure; settings()
    // reads friendsMulti from here, so it reflects the last request rather than a live value.
    private var rights = AccountCapabilities()
    private var generation = 0L
    // Bumped by close() and by each open(); the dismiss listener only clears when its captured
    // value still matches.
    private var windowGeneration = 0L
    // Set only by fromSession: the session check must keep returning true, and only
    // deviceConstraint's PC and invitations are listed or accepted. close() clears both.
    private var sessionConstraint: (() -> Boolean)? = null
    private var deviceConstraint: String? = null
    // Handler for Back and gamepad B, replaced by every page(); pages that pass none return to
    // invitations().
    private var back: () -> Unit = { close() }
    private var request: Job? = null
    private var expiry: Job? = null
    // True only while ready() shows a live code; the expiry watcher stops and suspendForBackground
    // closes the dialog based on it.
    private var codeVisible = false

    // With no session constraint every context is permitted.
    private fun permittedContext(): Boolean = sessionConstraint?.invoke() ?: true

    init {
        dialog.setContentView(panel)
        dialog.setCanceledOnTouchOutside(false)
        // Any cancel of the dialog ends the whole flow, not just the current page.
        dialog.setOnCancelListener { close() }
        dialog.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                // Both presses are consumed on down and up, but action happens only on up, so one
                // press acts once. A visible soft keyboard is hidden first; only a further press
                // runs the page's back handler.
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        val insets = ViewCompat.getRootWindowInsets(panel)
                        if (insets?.isVisible(WindowInsetsCompat.Type.ime()) == true) {
                            (panel.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                                as? InputMethodManager)?.hideSoftInputFromWindow(panel.windowToken, 0)
                        } else back()
                    }
                    true
                }
                KeyEvent.KEYCODE_BUTTON_A -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        // Clicks the focused view only if it is enabled; with no focus or a
                        // disabled view nothing happens, yet the key is still consumed.
                        dialog.currentFocus?.let { (it.takeIf(View::isEnabled) ?: return@let).performClick() }
                    }
                    true
                }
                else -> false
            }
        }
    }

    val isShowing get() = dialog.isShowing

    // Each new page or request bumps the generation so late results are ignored.
    private fun invalidate() {
        generation += 1
        request?.cancel()
        request = null
    }

    // Used by close() and by the dismiss listener: besides dropping the request and watcher, it
    // nulls owner so a later open() captures the account afresh.
    private fun clear() {
        invalidate()
        expiry?.cancel()
        expiry = null
        panel.clear()
        owner = null
        codeVisible = false
    }

    fun close() {
        // Bumped before dismiss() so the listener installed by open() sees a stale generation and
        // does not run clear() a second time.
        windowGeneration += 1
        clear()
        sessionConstraint = null
        deviceConstraint = null
        if (isShowing) dialog.dismiss()
    }

    // Always starts from a closed dialog; a false session check or blank device id leaves it
    // closed. Without inviteId the PC picker is limited to deviceId; with one, the invitation is
    // shown only if it belongs to that device, since detail() requires the match.
    fun fromSession(deviceId: String, current: () -> Boolean, inviteId: String? = null) {
        close()
        if (!current() || deviceId.isBlank()) return
        sessionConstraint = current
        deviceConstraint = deviceId
        if (inviteId == null) create()
        else {
            if (!open()) return
            page("Lire cet accès", "Accès du PC de cette session.") { close() }
            panel.button("Fermer", always = true) { close() }
            operation("Lecture de l’invitation…", { service.get(inviteId) }) { invite ->
                if (invite.deviceId == deviceId) detail(invite)
                else panel.notice("Cette invitation ne vient pas du PC de la session.")
            }
        }
    }

    // A visible code is not left on screen in the background: the dialog closes. Otherwise the
    // in-flight request is cancelled, its result will be ignored, and the notice warns that the
    // server may already have acted.
    fun suspendForBackground() {
        if (!isShowing) return
        if (codeVisible) {
            close()
            return
        }
        invalidate()
        panel.busy = false
        panel.notice("Suivi suspendu. Une demande déjà envoyée peut avoir été reçue : actualise son état avant de poursuivre.")
    }

    // A result is applied only if no newer page or request took over, the dialog is still shown,
    // the same account is signed in and the session still permits it.
    private fun current(ticket: Long) =
        generation == ticket && isShowing && owner != null && owner == account() && permittedContext()

    // Returns whether the flow may draw into the dialog. An already showing dialog is reused only
    // for the same account; a null account or failed session check refuses. Width is the smaller
    // of screen width minus panel.dp(20) and panel.dp(720), height the smaller of screen height
    // minus panel.dp(48) and panel.dp(760), so large screens hit the cap and small ones keep a
    // margin.
    private fun open(): Boolean {
        if (!permittedContext()) return false
        if (isShowing) return owner != null && owner == account()
        val identity = account() ?: return false
        owner = identity
        val dialogGeneration = ++windowGeneration
        // A dismiss not caused by close() still clears the flow, because only close() moves
        // windowGeneration past this captured value.
        dialog.setOnDismissListener { if (dialogGeneration == windowGeneration) clear() }
        dialog.show()
        dialog.window?.apply {
            // Keeps invitation codes out of screenshots and recordings.
            addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val metrics = panel.resources.displayMetrics
            setLayout(
                minOf(metrics.widthPixels - panel.dp(20), panel.dp(720)),
                minOf(metrics.heightPixels - panel.dp(48), panel.dp(760)),
            )
        }
        return true
    }

    // Resets what belonged to the previous page (in-flight request, expiry watcher, code
    // visibility) before the panel content is swapped.
    private fun page(title: String, description: String, onBack: () -> Unit = { invitations() }) {
        invalidate()
        expiry?.cancel()
        expiry = null
        codeVisible = false
        panel.page(title, description)
        back = onBack
    }

    // Called between suspending calls inside an operation, as in freshDevice, so a replaced flow
    // stops with a cancellation instead of acting on a stale read; operationWithFailure rethrows
    // it silently.
    internal suspend fun checkpoint() {
        coroutineContext.ensureActive()
        if (!isShowing || owner == null || owner != account() || !permittedContext()) {
            throw CancellationException("Parcours remplacé")
        }
    }

    private fun <T> operation(
        label: String,
        call: suspend () -> T,
        success: (T) -> Unit,
    ) = operationWithFailure(label, call, success, null)

    private fun <T> operationWithFailure(
        label: String,
        call: suspend () -> T,
        success: (T) -> Unit,
        failure: (() -> Unit)?,
    ) {
        // Returns without doing anything while another request is busy, so repeated presses do not
        // send a second request.
        if (panel.busy || !isShowing || owner == null || owner != account() || !permittedContext()) return
        // invalidate() returns Unit, so let reads generation after the increment; that value is
        // the ticket this request must still match.
        val ticket = invalidate().let { generation }
        panel.busy = true
        panel.notice(label)
        // Created lazily and started below so request already holds this job before the body runs;
        // the body nulls request, and with an immediate dispatcher an eager start could let the
        // later assignment overwrite that null.
        request = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Host rights are re-read before every call, so a revoked right stops the flow
                // even on pages opened earlier.
                val freshRights = service.capabilities()
                if (!isActive || !current(ticket)) return@launch
                rights = freshRights
                if (!rights.friendsHost) {
                    // Nulled before page() so the invalidate() inside it does not cancel the
                    // coroutine that is still drawing this page.
                    request = null
                    page("Friends indisponible", "Ce compte ne dispose plus de l’accès hôte.") { close() }
                    panel.button("Fermer", always = true) { close() }
                    return@launch
                }
                val value = call()
                if (!isActive || !current(ticket)) return@launch
                // Cleared before success for the same reason, and busy is reset so buttons on the
                // new page can start their own operations.
                request = null
                panel.busy = false
                success(value)
            } catch (cancelled: CancellationException) {
                // Cancellations, including checkpoint's, are rethrown so a replaced flow shows
                // nothing.
                throw cancelled
            } catch (_: Exception) {
                // Other failures, such as freshDevice's error or a failed require, are shown only
                // if this ticket is still current.
                if (current(ticket)) {
                    request = null
                    panel.busy = false
                    if (failure != null) failure() else panel.notice("Résultat non confirmé. Actualise les invitations avant de recommencer : le serveur a pu recevoir la demande.")
                }
            }
        }
        request?.start()
    }

    fun create() {
        // A loading page with working fallback buttons is drawn first, then replaced once the
        // device list arrives.
        if (!open()) return
        page("Inviter depuis mon PC", "Choisis un PC joignable, puis une application déjà ouverte.") { close() }
        panel.button("Actualiser les PC") { create() }
        panel.button("Mes invitations", always = true) { invitations() }
        panel.button("Fermer", always = true) { close() }
        operation("Lecture des PC…", { service.devices() }) { snapshot ->
            page("Choisir le PC hôte", "La disponibilité vient du service, pas de l’historique local.") { create() }
            // Only online Helio PCs whose inventory is not cached are offered, narrowed to the
            // session device when set; an offline PC or one with cached inventory is hidden.
            val devices = snapshot.filter {
                it.online && !it.inventoryCached && it.deviceKind == CloudDeviceKind.HELIO &&
                    (deviceConstraint == null || it.id == deviceConstraint)
            }
            if (devices.isEmpty()) {
                panel.message("Aucun PC Helio joignable. Allume ton PC et ouvre l’application à partager.")
            }
            devices.forEach { device -> panel.button(device.name, true) { applications(device) } }
            panel.button("Actualiser les PC") { create() }
            panel.button("Mes invitations", always = true) { invitations() }
            panel.button("Fermer", always = true) { close() }
            panel.focusEntry()
        }
    }

    // Re-reads the device list right before use instead of trusting the object picked earlier, so
    // a PC that went offline since selection fails here with an error the caller's failure path
    // shows.
    private suspend fun freshDevice(deviceId: String): CloudDevice {
        // Throws IllegalArgumentException when a session-bound flow is handed another PC;
        // operationWithFailure treats it as an ordinary failure.
        require(deviceConstraint == null || deviceConstraint == deviceId)
        val devices = service.devices()
        checkpoint()
        return devices.firstOrNull {
            it.id == deviceId && it.online && !it.inventoryCached &&
                it.deviceKind == CloudDeviceKind.HELIO
        } ?: error("PC non joignable")
    }

    internal fun applications(device: CloudDevice) {
        page("Choisir l’application", device.name) { create() }
        panel.button("Actualiser") { applications(device) }
        panel.button("Changer de PC", always = true) { create() }
        operation("Lecture des fenêtres ouvertes…", { service.applications(freshDevice(device.id)) }) { snapshot ->
            page("Une application, pas le bureau", device.name) { create() }
            panel.message("Le partage est limité au processus choisi, pas à un compte Windows isolé. Vérifie ce que ses fenêtres affichent.")
            // Windows with a zero handle and processes rejected by friendApplicationTarget are
            // dropped; distinctBy keeps the first window of each process, so two windows of one
            // game give one button.
            val apps = snapshot
                .filter { it.hwnd != 0L && friendApplicationTarget(it.processName) }
                .distinctBy { it.processName }
            if (apps.isEmpty()) {
                panel.message("Aucune application partageable trouvée. Ouvre ton jeu sur le PC puis actualise.")
            }
            apps.forEach { app ->
                panel.button("${app.displayTitle}\n${app.processName}") { settings(device, app) }
            }
            panel.button("Actualiser") { applications(device) }
            panel.button("Changer de PC", always = true) { create() }
            panel.focusEntry()
        }
    }

    // Holds no state of its own: every toggle redraws by calling settings() again with changed
    // arguments and the current e-mail text, so typed text survives the redraw. Defaults allow
    // only the chosen process for 3600 s.
    internal fun settings(
        device: CloudDevice,
        app: RunningApp,
        duration: Int = 3_600,
        permissions: FriendPermissions = FriendPermissions(
            allowedTargets = listOf(app.processName),
        ),
        email: String = "",
    ) {
        page("Préparer l’invitation", "${device.name} · ${app.displayTitle}") { applications(device) }
        // 3600 s is displayed as 60 min by integer division.
        val summary = friendPermissionSummary(permissions)
        panel.message(
            "$summary\nDurée de session : ${duration / 60} min\n" +
                "Le code est temporaire. L’accès attendra ta confirmation finale.",
        )
        val emailInput = panel.input("Réserver à cet e-mail (facultatif)", email).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        // Sets gamepad to the current friendWatchOnly result and clears keyboard and mouse, so
        // each press moves to the other role.
        panel.button(if (friendWatchOnly(permissions)) "Rôle : regarder" else "Rôle : jouer") {
            settings(
                device,
                app,
                duration,
                permissions.copy(
                    gamepad = friendWatchOnly(permissions),
                    keyboard = false,
                    mouse = false,
                ),
                emailInput.text.toString(),
            )
        }
        // Keyboard and mouse toggles exist only when a single participant is allowed.
        if (permissions.maxParticipants == 1) {
            panel.button("Clavier : ${if (permissions.keyboard) "oui" else "non"}") {
                settings(
                    device,
                    app,
                    duration,
                    permissions.copy(keyboard = !permissions.keyboard),
                    emailInput.text.toString(),
                )
            }
            panel.button("Souris : ${if (permissions.mouse) "oui" else "non"}") {
                settings(
                    device,
                    app,
                    duration,
                    permissions.copy(mouse = !permissions.mouse),
                    emailInput.text.toString(),
                )
            }
        }
        panel.button("Durée : ${duration / 60} min") {
            // Cycles 30, 60, 120 and 240 minutes: from 3600 indexOf gives 1, so 7200 follows; from
            // 14400, (3 + 1) % 4 wraps to 1800; a value outside the list gives -1, which also
            // leads to 1800.
            val durations = listOf(1_800, 3_600, 7_200, 14_400)
            settings(device, app, durations[(durations.indexOf(duration) + 1) % durations.size], permissions, emailInput.text.toString())
        }
        // Shown only if the latest capability read allowed several participants.
        if (rights.friendsMulti) {
            panel.button("Capacité du PC : ${permissions.maxParticipants} ami(s)") {
                // Cycles 1 to 4 and back (4 % 4 + 1 = 1), and resets keyboard and mouse, whose
                // toggles exist only with one participant.
                val next = permissions.maxParticipants % 4 + 1
                settings(
                    device,
                    app,
                    duration,
                    permissions.copy(keyboard = false, mouse = false, maxParticipants = next),
                    emailInput.text.toString(),
                )
            }
        }
        panel.message("Audio, fichiers et presse-papiers fermés sur ce parcours. Un code personnel à usage unique par ami ; la capacité ne crée pas plusieurs invitations.")
        panel.button("Créer le code", true) {
            submit(device, app, duration, permissions, emailInput.text.toString())
        }
        panel.button("Changer d’application", always = true) { applications(device) }
        panel.button("Fermer", always = true) { close() }
        panel.focusEntry()
    }

    // Checks the PC again, then creates. A lost response leaves the code unrecoverable, so failure
    // sends the user to the invitation list instead of offering a retry that could create a second
    // invitation.
    private fun submit(
        device: CloudDevice,
        app: RunningApp,
        duration: Int,
        permissions: FriendPermissions,
        email: String,
    ) = operationWithFailure(
        "Vérification du PC et création…",
        {
            val fresh = freshDevice(device.id)
            service.create(fresh, duration, permissions, email)
        },
        ::ready,
        {
            page("Création non confirmée", "Ne crée pas un deuxième code sans vérifier le résultat.")
            panel.message(
                "Le PC ou l’application a pu changer, ou la réponse a été perdue. " +
                    "Une invitation a peut-être déjà été créée. Son code n’est pas récupérable ici : " +
                    "retrouve-la puis arrête-la si nécessaire.",
            )
            panel.button("Vérifier mes invitations", true) { invitations() }
            panel.button("Fermer", always = true) { close() }
            panel.focusEntry()
        },
    )

    // The code is shown only while the invitation is pending before its deadline and the
    // normalised code has 8 characters from the 32-character set that leaves out I, L, O and U;
    // otherwise detail() appears without any link.
    private fun ready(created: FriendInviteCreated) {
        val invite = created.invite
        val code = normalizeFriendCode(created.code)
        if (!friendCodeUsable(invite, now()) || code.length != 8 || code.any { it !in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" }) {
            return detail(invite, "Code indisponible ou expiré. Aucun lien partageable n’est affiché.")
        }

        // Re-reads the invitation before the link leaves the app.
        fun verifiedShare(afterCheck: () -> Unit) {
            operation("Vérification de la validité du code…", {
                val fresh = service.get(invite.id)
                // The !! holds because friendCodeUsable is false when no deadline parses. Sharing
                // needs more than 60 000 ms left: a deadline 45 s away raises an error and the
                // link is not shared.
                if (friendCodeUsable(fresh, now()) && now() + 60_000 < friendCodeDeadline(fresh)!!) Unit
                else error("Invitation expirée ou déjà prise")
            }, { afterCheck() })
        }

        val link = "https://invite.example/#/friends?code=$code"
        page("Invitation prête", "${invite.deviceName} · ${invite.permissions.allowedTargets.joinToString()}")
        // Set after page(), which resets it to false.
        codeVisible = true
        panel.content(TextView(panel.context).apply {
            text = code
            textSize = 30f
            setTextColor(LumeMenuChrome.title)
            setTextIsSelectable(true)
        })
        // Encodes the link as a 240 by 240 QR matrix and copies it pixel by pixel, set modules
        // black and the rest white.
        val matrix = MultiFormatWriter().encode(link, BarcodeFormat.QR_CODE, 240, 240)
        val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        repeat(240) { y -> repeat(240) { x -> bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE) } }
        panel.content(ImageView(panel.context).apply {
            setImageBitmap(bitmap)
            adjustViewBounds = true
            maxHeight = panel.dp(180)
            contentDescription = "QR de l’invitation Friends"
        })
        // The !! holds because friendCodeUsable passed above, which requires a parsed deadline.
        val deadline = friendCodeDeadline(invite)!!
        val clock = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(deadline))
        panel.message(
            "${friendPermissionSummary(invite.permissions)} · ${invite.durationSeconds / 60} min\n" +
                "Code valable jusqu’à $clock (heure locale)\nUsage unique, puis confirmation finale par toi.",
        )
        panel.button("Partager", true) { verifiedShare { share(link) } }
        panel.button("Copier le lien") {
            verifiedShare {
                panel.context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("Friends", link))
            }
        }
        panel.button("Arrêter cette invitation") { confirmFinish(invite, false) }
        panel.button("Mes invitations", always = true) { invitations() }
        panel.button("Fermer", always = true) { close() }
        panel.focusEntry()
        // Polls every 500 ms while the code is shown. An account change closes the dialog;
        // reaching the deadline by the local clock redraws detail with status copied as expired,
        // without asking the service. page() cancels this job, so leaving the page ends it.
        expiry = scope.launch {
            if (!isActive || !isShowing || !codeVisible) return@launch
            delay(500)
            while (true) {
                if (owner != account()) return@launch close()
                if (!friendCodeUsable(invite, now())) {
                    return@launch detail(
                        invite.copy(status = "expired"),
                        "Code expiré selon l’échéance reçue. Actualise l’état serveur.",
                    )
                }
                if (!isActive || !isShowing || !codeVisible) return@launch
                delay(500)
            }
        }
    }

    // Lists the account's invitations, narrowed to the session device when set; each entry opens
    // detail().
    fun invitations() {
        if (!open()) return
        page("Mes partages", "Invitations et décisions confirmées par le service.") { close() }
        panel.button("Actualiser") { invitations() }
        panel.button("Fermer", always = true) { close() }
        operation("Lecture des invitations…", { service.list() }) { snapshot ->
            page("Mes partages", "Un arrêt vise l’invitation choisie, pas tous les amis.") { create() }
            val invites = snapshot.filter {
                deviceConstraint == null || it.deviceId == deviceConstraint
            }
            if (invites.isEmpty()) {
                panel.message(
                    if (deviceConstraint == null) "Aucune invitation pour ce compte."
                    else "Aucune invitation dans ce périmètre.",
                )
            }
            invites.forEach { invite ->
                val who = invite.guestDisplayName ?: "Invitation non réclamée"
                panel.button("$who · ${invite.deviceName}\n${friendStatusLabel(invite)}") { detail(invite) }
            }
            panel.button("Créer une invitation") { create() }
            panel.button("Actualiser") { invitations() }
            panel.button("Fermer", always = true) { close() }
            panel.focusEntry()
        }
    }

    // require throws when a session-bound flow receives an invitation from another PC; fromSession
    // checks the device before calling.
    internal fun detail(invite: FriendInvite, notice: String? = null) {
        require(deviceConstraint == null || invite.deviceId == deviceConstraint)
        page("Gérer cet accès", "${invite.guestDisplayName ?: "Invitation non réclamée"} · ${invite.deviceName}")
        panel.message(
            "${invite.guestDeviceLabel ?: "Appareil non renseigné"}\n" +
                "${invite.permissions.allowedTargets.joinToString()}\n" +
                "${friendStatusLabel(invite)}\n${friendPermissionSummary(invite.permissions)}",
        )
        notice?.let(panel::message)
        // Approval is offered only at guest_accepted and only when this client supports the
        // invitation.
        if (invite.supportedByThisClient && invite.status == "guest_accepted") {
            panel.button("Examiner les droits", true) {
                approval(invite, invite.permissions)
            }
        }
        // Stopping is offered for unfinished invitations in these states; while the host's answer
        // is awaited, the same action is sent as a refusal.
        if (!invite.finished &&
            invite.status in setOf("pending", "claimed", "guest_accepted", "approved", "active")
        ) {
            panel.button(
                if (invite.waitingForHost) "Refuser la demande" else "Arrêter cet accès",
            ) { confirmFinish(invite, invite.waitingForHost) }
        }
        panel.button("Actualiser cet accès") {
            // Redraws from a fresh server read; the notice reminds the host to recheck rights
            // because they may have changed.
            operation("Lecture de l’état…", { service.get(invite.id) }) { fresh ->
                detail(fresh, "État serveur actualisé. Vérifie encore les droits avant décision.")
            }
        }
        panel.button("Mes invitations", always = true) { invitations() }
        panel.button("Fermer", always = true) { close() }
        panel.focusEntry()
    }

    // invite keeps the rights the guest requested, while permissions carries the host's current
    // choice. Toggles appear only for requested rights, so the host can remove rights but never
    // add them; a request without mouse shows no mouse toggle.
    private fun approval(invite: FriendInvite, permissions: FriendPermissions) {
        page("Confirmer les droits", "${invite.guestDisplayName ?: "Ami"} · ${invite.deviceName}") {
            detail(invite)
        }
        panel.message(
            "${invite.permissions.allowedTargets.joinToString()}\n" +
                "${friendPermissionSummary(permissions)}\n" +
                "Tu peux uniquement retirer des droits. L’invité devra encore ouvrir l’accès.",
        )
        if (invite.permissions.gamepad) {
            panel.button("Manette : ${if (permissions.gamepad) "oui" else "non"}") {
                approval(invite, permissions.copy(gamepad = !permissions.gamepad))
            }
        }
        if (invite.permissions.keyboard) {
            panel.button("Clavier : ${if (permissions.keyboard) "oui" else "non"}") {
                approval(invite, permissions.copy(keyboard = !permissions.keyboard))
            }
        }
        if (invite.permissions.mouse) {
            panel.button("Souris : ${if (permissions.mouse) "oui" else "non"}") {
                approval(invite, permissions.copy(mouse = !permissions.mouse))
            }
        }
        panel.button("Autoriser ces droits", true) {
            operation("Vérification et envoi de ta décision…", {
                service.approve(invite.id, permissions)
            }) { result ->
                when (result) {
                    // A null result means the service did not record a decision; the earlier
                    // invitation is redrawn unchanged.
                    null -> detail(invite, "Création expirée, refus juste avant l’envoi, ou invitation indisponible. Aucun passage local à active.")
                    else -> detail(result, "Décision enregistrée par le service. L’accès n’est ouvert qu’après réception ; vérifie ensuite l’état.")
                }
            }
        }
        panel.button("Retour sans autoriser", always = true) { detail(invite) }
        panel.focusEntry()
    }

    // Confirmation step before a stop or refusal; nothing is sent until the confirm button is
    // pressed.
    private fun confirmFinish(invite: FriendInvite, refuse: Boolean) {
        val verb = if (refuse) "Refuser cette demande ?" else "Arrêter cet accès ?"
        page(verb, "${invite.guestDisplayName ?: "Invitation non réclamée"} · ${invite.deviceName}") {
            detail(invite)
        }
        panel.message(
            "Application : ${invite.permissions.allowedTargets.joinToString()}\n" +
                "Cette invitation uniquement sera fermée. Les autres invitations ne sont pas visées. " +
                "La réception de l’arrêt sur l’appareil distant doit encore être vérifiée.",
        )
        panel.button("Conserver l’accès", always = true) { detail(invite) }
        panel.button("Confirmer ${if (refuse) "le refus" else "l’arrêt"}", true) {
            operation("Envoi de la fermeture ciblée…", {
                service.finish(invite.id, refuse)
            }) { result ->
                when (result) {
                    // A null result means no stop was requested, so the earlier invitation is
                    // redrawn with an explanation.
                    null -> detail(invite, "Demande expirée, déjà décidée, ou présence non prouvée. Aucun arrêt n’a été demandé.")
                    else -> detail(result, "Fermeture ciblée demandée. État serveur relu ; l’accès distant reste à vérifier.")
                }
            }
        }
        panel.button("Mes invitations", always = true) { invitations() }
        panel.focusEntry()
    }
}

/**
 * Parses expiresAt as an ISO-8601 instant in epoch milliseconds; any parse failure yields null
 * instead of throwing.
 */
fun friendCodeDeadline(invite: FriendInvite): Long? =
    runCatching { Instant.parse(invite.expiresAt).toEpochMilli() }.getOrNull()

/**
 * A missing deadline becomes Long.MIN_VALUE, which is never greater than now, so such a code is
 * never usable. The deadline must be strictly after now: a deadline equal to now already fails.
 */
fun friendCodeUsable(invite: FriendInvite, now: Long): Boolean =
    invite.status == "pending" && (friendCodeDeadline(invite) ?: Long.MIN_VALUE) > now

// True when `after` grants nothing that `before` did not already grant.
fun friendPermissionsRestricted(before: FriendPermissions, after: FriendPermissions): Boolean =
    (!after.video || before.video) &&
        (!after.audio || before.audio) &&
        (!after.gamepad || before.gamepad) &&
        (!after.keyboard || before.keyboard) &&
        (!after.mouse || before.mouse) &&
        after.maxParticipants in 1..before.maxParticipants &&
        after.allowedTargets.isNotEmpty() &&
        after.allowedTargets.all { it in before.allowedTargets && friendApplicationTarget(it) }
