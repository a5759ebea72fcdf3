/*
 * Runs a dialog-hosted preferences screen for this device. It moves between a root menu and the
 * appearance, diagnostics, quality, input, audio and reset sections, each of which reads from
 * DevicePreferencesService, edits a local draft, then confirms and saves. The generation counter
 * works as a ticket: each close, background or go bumps it and cancels the single running job, so
 * coroutine results and buttons from older renders have no effect. open stores the caller's
 * validity check and callbacks, and close resets them to no-ops. render rebuilds the whole panel
 * from the fields after every state change.
 */
package cloud.miridex.lume

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Navigation longue dédiée aux préférences natives.
 */
internal class DevicePreferencesFlow(
    context: Context,
    private val scope: CoroutineScope,
    private val service: DevicePreferencesService
) {
    val panel = FriendsGuestPanel(context)
    private val dialog = Dialog(context, R.style.Theme_Lume_Dialog)
    /**
     * Ticket counter bumped by close, background and go; owned and run's finally compare captured
     * tickets against it.
     */
    private var generation = 0L
    /**
     * At most one load or save runs at a time; run refuses to start while this is non-null.
     */
    private var job: Job? = null
    private var active = false
    private var gyroAvailable = false
    private var profileHost: String? = null
    private var suspended = false
    private var tv = false
    /**
     * Caller-supplied liveness check; close resets it to false, so owned fails for everything
     * still pending.
     */
    private var valid: () -> Boolean = { false }
    private var returned: () -> Unit = {}
    private var action: (String) -> Unit = {}
    private var appearanceApplied: (DeviceAppearance) -> Unit = {}

    /**
     * Holds "root", a section name from go, "editor" or "confirm"; the last two read their section
     * from editSection.
     */
    private var page = "root"
    private var usage = NativeSessionUsage.GAME
    /**
     * When true, render shows the usage picker in place of the section body.
     */
    private var choosingUsage = false
    private var editSection = "quality"
    /**
     * Last value read or saved for the current usage; draft is the edited copy that dirty compares
     * against it.
     */
    private var saved: DeviceDefaultsRead? = null
    private var draft: DeviceDefaults? = null
    internal var appearance: DeviceAppearance? = null
    private var appearanceDraft: DeviceAppearance? = null
    /**
     * Deferred navigation waiting for the user to keep or drop the unsaved draft.
     */
    private var pendingExit: (() -> Unit)? = null
    private var message: String? = null
    internal var consent: Boolean? = null
    private var consentDraft: Boolean? = null
    /**
     * go nulls all three pairs and fills only the open section's pair, so sections that were not
     * loaded never count as changed.
     */
    private val dirty get() = draft != saved?.value ||
        appearanceDraft != appearance ||
        consent != consentDraft

    init {
        dialog.setContentView(panel)
        dialog.setCanceledOnTouchOutside(false)
        // A system cancel closes the flow and notifies the owner.
        dialog.setOnCancelListener { close(notify = true) }
        // A, B and Back are consumed on both down and up, so Dialog's own Back cancel never fires;
        // they act only on ACTION_UP.
        dialog.setOnKeyListener { _, keyCode, event ->
            val pad = keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_B
            if (!pad && keyCode != KeyEvent.KEYCODE_BACK) false else {
                if (event.action == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                        // A clicks the focused view only if it is enabled.
                        dialog.currentFocus?.takeIf { it.isEnabled }?.performClick()
                    } else back()
                }
                true
            }
        }
    }

    val isShowing get() = dialog.isShowing

    fun open(
        sessionActive: Boolean,
        selectedProfileHost: String?,
        hasGyro: Boolean,
        television: Boolean,
        current: () -> Boolean,
        returned: () -> Unit,
        action: (String) -> Unit,
        applied: (DeviceAppearance) -> Unit
    ) {
        // Drops any earlier session without notifying; if current() is already false, the dialog
        // stays closed.
        close()
        if (!current()) return
        valid = current
        this.returned = returned
        this.action = action
        appearanceApplied = applied
        active = sessionActive
        profileHost = selectedProfileHost
        gyroAvailable = hasGyro
        tv = television
        page = "root"
        // Each opening starts at the root with the GAME usage, whatever was chosen last time.
        usage = NativeSessionUsage.GAME
        dialog.show()
        resize()
        render()
    }

    fun resize() {
        if (!isShowing) return
        // Width is the smaller of the screen width and panel.dp(620); -1 is MATCH_PARENT for the
        // height.
        dialog.window?.setLayout(minOf(panel.resources.displayMetrics.widthPixels, panel.dp(620)), -1)
    }

    fun close(notify: Boolean = false) {
        // The notify decision and the callback are captured before the fields below reset them to
        // no-ops.
        val wasActive = notify && valid()
        val callback = returned
        generation++
        job?.cancel()
        job = null
        valid = { false }
        returned = {}
        action = {}
        appearanceApplied = {}
        saved = null
        draft = null
        appearance = null
        appearanceDraft = null
        pendingExit = null
        suspended = false
        choosingUsage = false
        consent = null
        consentDraft = null
        // Also dismisses a dialog hidden by background, which still has a window but is not
        // showing.
        if (isShowing || dialog.window != null) dialog.dismiss()
        panel.clear()
        // The owner is told last, after every field is cleared and the dialog is gone.
        if (wasActive) callback()
    }

    /**
     * Unlike close, this keeps the page, drafts and callbacks so foreground can resume; only the
     * running job is dropped.
     */
    fun background() {
        if (!isShowing) return
        suspended = true
        generation++
        job?.cancel()
        // The cancelled job's finally no longer matches the generation, so the job field is
        // cleared here.
        job = null
        message = "Suivi suspendu. Le brouillon est conservé ; si une sauvegarde était lancée, relis son état avant de recommencer."
        dialog.hide()
    }

    fun foreground() {
        if (!suspended) return
        // If the owner became invalid while hidden, the flow closes without notifying.
        if (!valid()) close() else {
            suspended = false
            dialog.show()
            resize()
            render()
        }
    }

    /**
     * True only while no navigation, close or background has happened since the ticket was taken.
     */
    internal fun owned(ticket: Long) = ticket == generation && !suspended && isShowing && valid()
    /**
     * Silently ignored while another job runs or the dialog is hidden, suspended or invalid.
     */
    private fun run(work: suspend (Long) -> Unit) {
        if (job != null || !valid() || !isShowing || suspended) return
        val ticket = generation
        panel.setBusy(true)
        lateinit var current: Job
        // LAZY start lets job be assigned before the body runs, so an immediate dispatcher cannot
        // clear job in finally before it is set.
        current = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // A stale ticket makes check throw IllegalStateException, which the next catch
                // swallows because owned is then false.
                checkpoint(ticket)
                work(ticket)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is not reported as a failed read or save.
                throw cancelled
            } catch (failure: Exception) {
                if (owned(ticket)) {
                    message = "Enregistrement ou lecture non confirmé. Ton brouillon est conservé. Relis avant de recommencer."
                    render()
                }
            } finally {
                // A newer generation may already own job and the busy state, so only the launching
                // generation resets them.
                if (generation == ticket) {
                    job = null
                    panel.setBusy(false)
                }
            }
        }
        job = current
        current.start()
    }

    /**
     * Called after each suspending service call so results arriving for a stale ticket are never
     * written to the fields.
     */
    internal suspend fun checkpoint(ticket: Long) {
        coroutineContext.ensureActive()
        check(owned(ticket))
    }

    internal fun go(destination: String) {
        // Entering any destination discards all section state and cancels pending work before the
        // loading render.
        generation++
        job?.cancel()
        job = null
        page = destination
        saved = null
        draft = null
        appearance = null
        appearanceDraft = null
        consent = null
        consentDraft = null
        pendingExit = null
        choosingUsage = false
        message = null
        render()
        // Destinations outside these cases, such as "root", only render.
        when (destination) {
            "appearance" -> run { ticket ->
                val current = service.appearance()
                checkpoint(ticket)
                appearance = current
                appearanceDraft = current
                render()
            }
            "diagnostics" -> run { ticket ->
                val current = service.diagnosticConsent()
                checkpoint(ticket)
                consent = current
                consentDraft = current
                render()
            }
            "quality", "input", "audio", "reset" -> run { ticket ->
                val read = service.read(usage)
                checkpoint(ticket)
                saved = read
                draft = read.value
                render()
            }
        }
    }

    private fun leave(next: () -> Unit) {
        // Leaves at once only with no unsaved change and no job running; otherwise render shows
        // the discard prompt.
        if (!dirty && job == null) next() else {
            pendingExit = next
            render()
        }
    }

    /**
     * Back first dismisses the discard prompt, then the usage picker, then returns from confirm to
     * editor, then closes at root; elsewhere it leaves for root.
     */
    private fun back() {
        if (pendingExit != null) {
            pendingExit = null
            render()
            return
        }
        if (choosingUsage) {
            choosingUsage = false
            render()
        } else if (page == "confirm") {
            page = "editor"
            render()
        } else if (page == "root") {
            close(notify = true)
        } else leave { go("root") }
    }

    private fun section() = if (page == "confirm" || page == "editor") editSection else page
    private fun confirm() {
        editSection = section()
        page = "confirm"
        render()
    }

    private fun save() {
        if (page != "confirm") return
        // Values are captured at confirmation so the write uses exactly what the summary showed.
        val currentUsage = usage
        val current = draft
        val currentAppearance = appearanceDraft
        val appearanceSection = editSection == "appearance"
        val consentSection = editSection == "diagnostics"
        val currentConsent = consentDraft
        run { ticket ->
            if (appearanceSection) {
                check(currentAppearance != null)
                service.saveAppearance(currentAppearance)
            } else if (consentSection) {
                check(currentConsent != null)
                service.saveDiagnosticConsent(currentConsent)
            } else {
                check(current != null)
                service.save(currentUsage, current)
            }
            // If this fails after the write, the storage may be updated while the screen stays
            // unchanged; the exit prompt warns about that.
            checkpoint(ticket)
            if (appearanceSection) {
                appearance = currentAppearance
                appearanceApplied(currentAppearance!!)
            } else if (consentSection) consent = currentConsent
            else saved = DeviceDefaultsRead(current!!, true, false)
            page = "editor"
            message = "Enregistrement confirmé."
            render()
        }
    }

    private fun render() {
        // Every button from this render checks this ticket, so presses on an outdated layout do
        // nothing.
        val ticket = generation
        val s = section()
        val title = when {
            page == "root" -> "Préférences"
            s == "diagnostics" -> "Diagnostics et confidentialité"
            s == "audio" -> "Son au démarrage"
            s == "input" -> "Commandes par défaut"
            s == "quality" -> "Qualité par défaut"
            s == "appearance" -> "Affichage de Lume"
            else -> "Rétablir Auto"
        }
        // The usage subtitle appears only for usage-based sections, never at root, appearance or
        // diagnostics.
        val usageContext = page != "root" && s !in listOf("appearance", "diagnostics")
        panel.page(title, if (usageContext) "Cet appareil · ${usage.label}" else "Cet appareil Android")
        // The discard prompt takes over the whole panel until answered.
        pendingExit?.let {
            panel.message("Quitter ce brouillon ? Une sauvegarde déjà envoyée au stockage peut avoir abouti. Les prochaines ouvertures reliront son état.")
            fun rb(l: String, b: () -> Unit) = panel.button(l, false, true) { if (owned(ticket)) b() }
            rb("Conserver le brouillon") { pendingExit = null; render() }
            rb("Quitter sans autre sauvegarde") {
                val next = pendingExit
                pendingExit = null
                next?.invoke()
            }
            panel.focusEntry()
            return
        }
        if (choosingUsage) {
            panel.message("À quel usage appliquer ces préférences ?")
            fun rb(l: String, secondary: Boolean = false, b: () -> Unit) = panel.button(l, false, secondary) { if (owned(ticket)) b() }
            val menuSection = s
            rb("Conserver cet usage", secondary = true) { choosingUsage = false; render() }
            // Only usages that persist are offered; choosing one goes through leave, then rereads
            // the section for the new usage.
            NativeSessionUsage.entries.filter { it.persists }.forEach { candidate ->
                val label = (if (candidate == usage) "✓ " else "") + candidate.label
                rb(label) { leave { usage = candidate; go(menuSection) } }
            }
            panel.focusEntry()
            return
        }

        fun rb(l: String, primary: Boolean = false, secondary: Boolean = false, b: () -> Unit) {
            panel.button(l, primary, secondary) { if (owned(ticket)) b() }
        }
        rb(if (page == "root") "Retour" else "Retour aux préférences", secondary = true) { back() }
        if (page == "root") {
            panel.message(
                if (active) "Une session est ouverte. Les préférences de diffusion ci-dessous concernent les prochaines sessions, pas la partie en cours."
                else "Choisis les valeurs des prochaines sessions. Les profils enregistrés pour un PC ou une application restent prioritaires."
            )
            listOf(
                "Affichage de Lume" to "appearance",
                "Qualité par défaut" to "quality",
                "Commandes par défaut" to "input",
                "Son au démarrage" to "audio"
            ).forEach { (title, route) -> rb(title) { go(route) } }
            profileHost?.let { host ->
                rb("Profils mémorisés · $host") {
                    // action is captured first because close resets it to a no-op.
                    val callback = action
                    close()
                    callback("profiles")
                }
            } ?: panel.message("Profils PC : choisis un PC dans Mes PC, puis ouvre sa fiche. Aucun PC n’est choisi à ta place.")
            rb("Aide et tutoriels") {
                val callback = action
                close()
                callback("help")
            }
            // The update action uses background rather than close, so the draft survives the
            // return to foreground.
            rb("Mise à jour Android") { background(); action("update") }
            rb("Diagnostics et confidentialité") { go("diagnostics") }
            rb("Rétablir les choix automatiques…") { go("reset") }
            panel.focusEntry()
            return
        }
        val notice = message
        if (notice != null) panel.notice(notice)
        // The summaries below use !! because confirm is reached only after the draft for the
        // section was loaded or set.
        if (page == "confirm") {
            panel.message(
                when (s) {
                    "appearance" -> "Appliquer ces choix d’affichage et de retour tactile sur cet appareil ? La connexion vidéo n’est pas relancée."
                    "diagnostics" -> "Confirmer le choix d’envoi automatique des données techniques de cet appareil ?"
                    else -> "Enregistrer pour les prochaines sessions ${usage.label} sur cet Android ? Les profils PC/application, la session en cours, le compte et les associations restent inchangés."
                }
            )
            panel.message(
                when (s) {
                    "appearance" -> appearanceSummary(appearanceDraft!!)
                    "diagnostics" -> "Envoi automatique ${if (consentDraft == true) "autorisé" else "coupé"}."
                    else -> summary(draft!!)
                }
            )
            rb("Revenir au brouillon", secondary = true) { page = "editor"; render() }
            rb("Confirmer l’enregistrement", primary = true) { save() }
            panel.focusEntry()
            return
        }
        if (s !in listOf("appearance", "diagnostics")) {
            panel.message("Usage : ${usage.label}. Valeurs héritées seulement si aucun profil PC/application ne les remplace.")
            rb("Usage · ${usage.label} · changer") { choosingUsage = true; render() }
        }
        if (s == "diagnostics") {
            panel.message("Pour corriger les problèmes que tu rencontres, Lume transmet automatiquement les journaux techniques de l'application et de Helio : images par seconde, latence, codec utilisé, erreurs et version installée. Pour identifier la source capturée, Helio peut aussi journaliser le nom d'une application, d'une fenêtre ou un chemin technique.\n\nNe sont JAMAIS transmis : une image de ton écran, ce que tu tapes ou le contenu de tes fichiers.\n\nCes données sont effacées au bout de 30 jours. Tu peux couper l'envoi à tout moment dans les réglages.")
            // Nothing can be toggled until the consent read completes.
            consentDraft?.let { current ->
                panel.message("Choix : envoi automatique ${if (current == true) "autorisé" else "coupé"}.")
                // Toggles the draft; consentDraft is non-null inside this let, so the result is
                // always true or false.
                rb(if (consentDraft == true) "Couper l’envoi automatique" else "Autoriser l’envoi automatique") { consentDraft = consentDraft != true; render() }
                if (dirty) rb("Vérifier les changements", primary = true) { confirm() }
            }
            rb("Relire le consentement") { leave { go(s) } }
            rb("Ouvrir le Labo et ses tests") {
                leave {
                    val callback = action
                    close()
                    callback("lab")
                }
            }
        } else if (s == "appearance") {
            appearanceDraft?.let { current ->
                panel.message(appearanceSummary(current))
                // Portrait orientation is not offered on television devices.
                AndroidOrientationMode.entries.forEach { mode ->
                    if (!(tv && mode == AndroidOrientationMode.PORTRAIT)) {
                        rb("Orientation · ${mode.label}") { appearanceDraft = current.copy(orientation = mode); render() }
                    }
                }
                rb("Animations · ${if (current.reducedMotion) "réduites" else "selon Android"}") { appearanceDraft = current.copy(reducedMotion = !current.reducedMotion); render() }
                rb("Retour tactile · ${if (current.haptics) "actif" else "coupé"}") { appearanceDraft = current.copy(haptics = !current.haptics); render() }
                panel.message("Le texte suit la taille Android. Sur console : croix pour naviguer, A pour choisir, B pour revenir. L’ajustement de l’image distante reste séparé, dans Écrans pendant la session.")
                if (dirty) rb("Vérifier les changements", primary = true) { confirm() }
                rb("Relire les valeurs enregistrées") { leave { go(s) } }
            } ?: kotlin.run {
                panel.message("Lecture des choix locaux…")
                rb("Relire") { go(s) }
            }
        } else {
            val current = draft
            if (current == null) {
                panel.message("Lecture des valeurs locales…")
                rb("Relire") { go(s) }
            } else {
                // Shown when the stored read was flagged invalid.
                if (saved?.invalid == true) panel.message("Ancienne valeur illisible conservée. Les valeurs héritées sont affichées en attendant ton choix.")
                panel.message(summary(current))
                when (s) {
                    "quality" -> {
                        QualityPreset.offered.forEach { preset ->
                            rb(preset.libelle) { draft = current.copy(session = current.session.copy(quality = preset)); render() }
                        }
                        panel.message("Codec, HDR et plafonds avancés dépendent du PC et de l’appareil. Ils se vérifient dans Qualité avancée pendant une session ; aucun support matériel n’est présumé ici.")
                    }
                    "input" -> {
                        // Switches between CLICK and GAMEPAD on each press.
                        rb("Commandes · ${if (current.session.controlMode == AndroidSessionControlMode.CLICK) "tactile bureau" else "manette"}") { draft = current.copy(session = current.session.copy(controlMode = if (current.session.controlMode == AndroidSessionControlMode.CLICK) AndroidSessionControlMode.GAMEPAD else AndroidSessionControlMode.CLICK)); render() }
                        listOf(0.5f, 1f, 1.5f, 2f).forEach { speed ->
                            rb("Pointeur · ×$speed") { draft = current.copy(session = current.session.copy(pointerSpeed = speed)); render() }
                        }
                        // Gyro aim is offered only for the GAME usage on devices reported to have
                        // a gyroscope.
                        if (usage == NativeSessionUsage.GAME && gyroAvailable) rb("Visée gyro · ${if (current.session.gyroAimEnabled) "active" else "coupée"}") { draft = current.copy(session = current.session.copy(gyroAimEnabled = !current.session.gyroAimEnabled)); render() }
                        panel.message("Les permissions du partage restent prioritaires. Aucun clic, mouvement ou bouton n’est envoyé au PC depuis ce formulaire.")
                    }
                    "audio" -> {
                        rb(if (current.muted) "Démarrer avec le son" else "Démarrer en silence") { draft = current.copy(muted = !current.muted); render() }
                        panel.message("Mute local au début d’une nouvelle session. Ni le volume Android ni le son produit sur le PC ne changent. La sortie Windows se choisit par PC dans une session ; aucun microphone n’est activé.")
                    }
                    "reset" -> {
                        panel.message("Pour ${usage.label} uniquement : qualité Auto, commandes adaptées à l’usage, pointeur ×1, gyro coupé et son activé. Profils PC/application, Labo, preuves MF/Lume Auto, orientation, compte et associations conservés.")
                        // Loads the automatic defaults for the usage into the draft and goes
                        // straight to confirmation; nothing is stored before confirming.
                        rb("Examiner le retour Auto") { draft = DeviceDefaults.automatic(usage); confirm() }
                    }
                }
                // Reset has no review button of its own because its examine button already leads
                // to confirmation.
                if (s != "reset" && dirty) rb("Vérifier les changements", primary = true) { confirm() }
                rb("Relire les valeurs enregistrées") { leave { go(s) } }
            }
        }
        // Busy reflects whether a job is still active after the buttons are rebuilt.
        panel.setBusy(job?.isActive == true)
        panel.focusEntry()
    }

    companion object {
        /**
         * Extends the profile summary with pointer speed and whether a session starts muted.
         */
        fun summary(value: DeviceDefaults) =
            ProfilesPanel.summary(value.session) + "\nPointeur ×${value.session.pointerSpeed} · démarrage ${if (value.muted) "en silence" else "avec le son"}"
        fun appearanceSummary(value: DeviceAppearance) =
            "Orientation ${value.orientation.label} · animations ${if (value.reducedMotion) "réduites" else "selon Android"} · retour tactile ${if (value.haptics) "actif" else "coupé"}"
    }
}
