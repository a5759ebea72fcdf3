/*
 * Runs a modal dialog that guides wake setup, reads relays and a PC's presence, sends a single
 * wake, and renames or revokes relays, all tied to the account that was active when the dialog
 * opened. Every public entry point first calls page, which opens the dialog if needed, binds
 * owner, and rebuilds the panel, or closes the dialog when the account has changed. Remote work
 * goes through run, which allows one job at a time and tags it with generation. A result is
 * applied only if no newer page or close has bumped that counter. The window counter does the same
 * for dialog openings, so a dismiss listener from an earlier opening does nothing. close resets
 * all of this shared state.
 */
package cloud.miridex.lume

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Wake setup guide and checks, shown in a dialog bound to the account that opened it. */
internal class WakeSetupFlow(
    context: Context,
    private val scope: CoroutineScope,
    private val service: WakeSetupService,
    private val account: () -> Pair<String, Long>?,
    private val pair: () -> Unit,
    private val hosts: () -> Unit,
    private val refresh: () -> Unit,
) {
    val panel = LumeFormPanel(context)
    private val dialog = Dialog(context, R.style.Theme_Lume_Dialog).apply {
        setContentView(panel)
        setCanceledOnTouchOutside(false)
        // Both keys are consumed on key-down as well as key-up and act only on key-up, so one
        // press performs one action and the platform's default back-cancel never runs.
        setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_BUTTON_A -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        currentFocus?.takeIf(View::isEnabled)?.performClick()
                    }
                    true
                }
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B -> {
                    if (event.action == KeyEvent.ACTION_UP) {
                        // Missing root insets count as no keyboard, so back then goes straight to
                        // requestClose.
                        val keyboardVisible =
                            ViewCompat.getRootWindowInsets(panel)
                                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                        if (keyboardVisible) {
                            (context.getSystemService(Context.INPUT_METHOD_SERVICE)
                                as? InputMethodManager)
                                ?.hideSoftInputFromWindow(panel.windowToken, 0)
                        } else {
                            requestClose()
                        }
                    }
                    true
                }
                else -> false
            }
        }
    }
    /**
     * The account pair captured when the dialog opened. It is compared with account() before every
     * page change and every applied result.
     */
    private var owner: Pair<String, Long>? = null
    private var job: Job? = null
    /**
     * Bumped by page and close. run compares it with the value it captured to detect stale
     * results.
     */
    private var generation = 0L
    /**
     * Bumped on each opening and on close. A dismiss listener acts only when the value still
     * matches the opening that installed it.
     */
    private var window = 0L
    /**
     * True while the leave prompt is on screen, so repeated back presses do not stack notices and
     * buttons. page and close reset it.
     */
    private var discard = false
    val isShowing get() = dialog.isShowing
    /** Told once each time the dialog closes, whatever closed it. */
    var onClosed: (() -> Unit)? = null

    fun close(reload: Boolean = false) {
        // window is bumped before dismiss(). The dismiss listener installed by page then sees a
        // different value and does not call close a second time.
        window++; generation++; job?.cancel(); job = null; owner = null; discard = false
        panel.clear(); if (dialog.isShowing) dialog.dismiss()
        if (reload) refresh()
        onClosed?.invoke()
    }

    /** Back is not a hidden discard: the user must keep editing or explicitly leave. */
    fun requestClose() {
        // An idle panel with no unsaved edits closes at once and refreshes. Otherwise the first
        // press only shows a notice and an explicit abandon button, and later presses are ignored
        // until a page change or close clears discard.
        if (!panel.busy && !panel.dirty) return close(reload = true)
        if (discard) return
        discard = true
        panel.notice(if (panel.busy)
            "Fermer arrête le suivi, pas une commande déjà envoyée. Le PC peut encore s’allumer ou le relais être modifié."
        else "Le nom modifié n’est pas enregistré. Continue ou abandonne ce brouillon.")
        panel.button("Abandonner le suivi et revenir") { close(reload = true) }
    }

    /**
     * Returns false when there is no active account or when the account differs from owner.
     * Callers then stop building content.
     */
    private fun page(title: String, description: String?): Boolean {
        if (!dialog.isShowing) {
            val active = account() ?: return false
            owner = active; val opened = ++window
            // Captures this opening's window value. A user-initiated dismiss closes without
            // refresh, while a dismiss caused by close itself is ignored.
            dialog.setOnDismissListener { if (window == opened) close(false) }
            dialog.show()
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(0))
                val metrics = panel.resources.displayMetrics
                // Each dimension is the smaller of the screen size minus a margin and a fixed
                // maximum, so the dialog fits small screens without growing on large ones.
                setLayout(
                    minOf(metrics.widthPixels - panel.dp(20), panel.dp(720)),
                    minOf(metrics.heightPixels - panel.dp(48), panel.dp(760)),
                )
            }
        }
        // This runs even when the dialog is already showing. An account switch during navigation
        // therefore closes the dialog instead of showing another account's data.
        return if (owner != null && owner == account()) {
            // Cancelling and bumping generation here means a request started on the previous page
            // can no longer apply its result to this one.
            generation++; job?.cancel(); job = null; discard = false
            panel.page(title, description); true
        } else { close(false); false }
    }

    /**
     * Throws on cancellation. It also throws IllegalStateException if the dialog closed or the
     * account changed, so work stops between remote steps.
     */
    private suspend fun checkpoint() {
        coroutineContext.ensureActive()
        check(dialog.isShowing && owner != null && owner == account())
    }
    private fun footer() { panel.button("Retour") { requestClose() }; panel.focusEntry() }

    /* Read, send and write all use this serialized replace-job boundary. A
       cancelled or disconnected owner never later mutates this dialog. */
    private fun <T> run(
        message: String,
        work: suspend () -> T,
        done: (T) -> Unit,
    ) {
        // A tap while a request is running, or after the owner changed, is silently ignored. Only
        // one remote operation is ever in flight.
        if (panel.busy || !dialog.isShowing || owner == null || owner != account()) return
        val opened = ++generation
        panel.busy = true; panel.notice(message)
        // The job starts lazily so it is stored in job before its body can run. Otherwise a fast
        // completion that sets job to null could be overwritten by the assignment afterwards.
        val request = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val result = work(); checkpoint()
                // A newer page or a close happened while work ran. The result is dropped without
                // touching busy or the panel.
                if (opened != generation) return@launch
                job = null; panel.busy = false; done(result)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Failures, including a checkpoint that finds the owner changed, show the notice
                // only if this request is still current. A stale failure is dropped silently.
                if (opened == generation && dialog.isShowing && owner == account()) {
                    job = null; panel.busy = false
                    panel.notice("Résultat non confirmé. La demande peut avoir été reçue ; vérifie l’état avant de recommencer. Le brouillon reste ici.")
                }
            }
        }
        job = request
        request.start()
    }

    fun guide(host: CloudDevice? = null, step: Int = 0) {
        if (!page("Configurer le réveil", "${host?.name ?: "Tes PC"} · étape ${step + 1} / 3")) return
        // Any step other than 0 or 1 shows the final step. The description still prints step + 1
        // of 3.
        when (step) {
            0 -> {
                panel.message("Garde le PC allumé pendant la configuration. Le BIOS, la carte réseau et le type de veille déterminent les réveils possibles ; les réglages exacts dépendent du fabricant.")
                panel.message("Dans Helio sur ce PC, vérifie la configuration Wake. Une connexion Wi-Fi n’est pas, à elle seule, une preuve de réveil compatible. Lume ne change pas le BIOS depuis Android.")
                panel.button("Vérifier le relais", true) { guide(host, 1) }
            }
            1 -> {
                panel.message("À distance, un relais autorisé doit rester joignable sur le réseau du PC : autre Helio ou Wake Beacon. Le VPS seul n’est pas présenté comme une solution autonome.")
                panel.message("La liste du compte n’indique pas le réseau de chaque Beacon. Un relais en ligne ne prouve pas qu’il est sur le bon réseau.")
                panel.button("Lire les relais du compte", true, true) { run("Lecture des relais…", { service.inventory() }) {
                    // Three cases: the service reports no Beacon management, the list is empty, or
                    // each beacon is shown on one line with its reachability.
                    panel.notice(if (!it.available) "Gestion Beacon non disponible pour ce compte/service. Aucun relais n’a été déclaré absent." else if (it.beacons.isEmpty()) "Aucun Beacon associé. Un autre Helio peut éventuellement servir de relais ; sa compatibilité doit être vérifiée sur le PC." else it.beacons.joinToString("\n") { beacon -> "${beacon.name} · ${if (beacon.online) "joignable" else "non joignable"} · réseau non vérifié ici" })
                } }
                // The dialog is closed before pair() so no owner or job survives into the pairing
                // flow.
                panel.button("J’ai un code Beacon à associer") { close(false); pair() }
                panel.button("Continuer vers le test") { guide(host, 2) }
                panel.button("Étape précédente") { guide(host, 0) }
            }
            else -> {
                panel.message("Pour un essai réel, configure puis mets toi-même le PC dans l’état à tester. Lume ne l’éteint pas. Une demande livrée n’est validée ici que par une nouvelle présence ; aucun flux ne sera ouvert.")
                panel.message("Une association déjà enregistrée reste sur le compte. Ce guide ne la révoque pas et ne demande pas une nouvelle autorisation simplement après un redémarrage.")
                if (host != null) panel.button("Vérifier et tester ${host.name}", true) { status(host) }
                else panel.button("Choisir un PC à tester", true) { close(false); hosts() }
                panel.button("Étape précédente") { guide(host, 1) }
            }
        }
        footer()
    }

    fun status(host: CloudDevice) {
        if (!page("Réveil et disponibilité", host.name)) return
        panel.message(
            when {
                host.inventoryCached -> "PC mémorisé : la disponibilité et le réveil ne sont pas actualisés."
                host.online -> "PC joignable au dernier inventaire. Aucun réveil nécessaire à cet instant."
                else -> "PC non joignable ; éteint, en veille ou déconnecté, état exact inconnu."
            },
        )
        panel.message("La vérification relira les droits et la présence. Seule une voie annoncée par le service autorisera l’envoi. Le test ne lance ni vidéo ni application.")
        panel.button("Vérifier la disponibilité", true, true) { run("Lecture du PC…", {
            val current = service.devices(); checkpoint()
            // singleOrNull gives null when zero or several entries match. error then sends the
            // failure to run's generic notice, and no result page is shown.
            current.singleOrNull {
                it.id == host.id &&
                    it.deviceKind == CloudDeviceKind.HELIO &&
                    !it.inventoryCached
            } ?: error("PC non vérifié")
        }) { result -> verifiedStatus(result) } }
        panel.button("Guide de configuration") { guide(host, 0) }
        footer()
    }

    private fun verifiedStatus(host: CloudDevice) {
        if (!page("Réveil de ${host.name}", "Présence et droits relus maintenant")) return
        panel.message(if (host.online) "Helio est joignable. Cela ne prouve pas un réveil depuis l’arrêt ou la veille." else "PC non joignable. Réveil : ${if (!host.wakeAvailable && !host.wakeLocalAvailable) wakeUnavailableReason(host.wakeStatus) else "voie annoncée par le service"}.")
        // The send button appears only when the PC is offline and at least one wake route is
        // announced.
        if (!host.online && (host.wakeAvailable || host.wakeLocalAvailable)) panel.button("Envoyer un seul réveil et attendre", true, true) {
            run("Vérification avant envoi…", {
                val id = host.id
                // Each service call passed to observeWake is followed by checkpoint, so closing
                // the dialog or switching account aborts between its steps.
                observeWake(
                    id,
                    {
                        val value = service.devices()
                        checkpoint()
                        value
                    },
                    {
                        val value = service.wake(it)
                        checkpoint()
                        value
                    },
                    { value ->
                        service.local(value)
                        checkpoint()
                    },
                    { dialog.isShowing && owner == account() },
                    panel::notice,
                )
            }) { result ->
                if (page(if (result.device != null) "PC joignable" else "Réveil non confirmé", host.name)) {
                    panel.message(
                        when {
                            !result.sent ->
                                "Le PC était déjà revenu en ligne avant l’envoi. Aucun paquet Wake envoyé par ce test."
                            result.device != null ->
                                "Une nouvelle présence du PC a été observée après la demande. Vérifie son écran pour confirmer l’état souhaité. Aucun flux lancé."
                            else ->
                                "Le PC n’a pas été observé en ligne dans les 90 secondes. Vérifie Helio, le relais, le BIOS et la veille avant un nouvel essai explicite."
                        },
                    )
                    panel.message(
                        if (result.requestId != null)
                            "Le service a fourni un identifiant de tentative."
                        else "Aucun identifiant de tentative fourni par ce service ; aucun identifiant serveur n’est inventé.",
                    )
                    panel.button("Vérifier à nouveau") { status(host) }
                    panel.button("Guide de configuration") { guide(host, 0) }
                    footer()
                }
            } }
        panel.button("Actualiser") { status(host) }
        panel.button("Guide de configuration") { guide(host, 0) }
        footer()
    }

    private suspend fun beacons(): List<WakeBeacon> {
        val result = service.inventory()
        checkpoint()
        // Throws when the inventory is unavailable. rename and remove then fail with the
        // unconfirmed notice instead of treating an unavailable list as empty.
        check(result.available) { "Inventaire Beacon indisponible" }
        return result.beacons
    }

    fun rename(beacon: WakeBeacon) {
        if (!page("Renommer le relais", beacon.name)) return
        val value = panel.field("Nom du relais", beacon.name, 80)
        panel.message("Change uniquement son nom dans le compte. Aucun réseau, PC ou droit Wake n’est modifié.")
        panel.button("Enregistrer", true, true) {
            val name = value.text.toString().trim()
            // A blank name sets a field error and sends no request.
            if (name.isBlank()) {
                value.error = "Saisis un nom."
                return@button
            }
            run("Vérification et renommage…", {
                val current = beacons().singleOrNull { it.id == beacon.id } ?: error("Relais absent")
                // The stored name must still be the one shown when the page opened, or already the
                // requested name. An earlier unconfirmed attempt that did succeed can then be
                // retried, but a rename made elsewhere is refused.
                check(current.name == beacon.name || current.name == name) { "Relais modifié" }
                // The rename call is skipped when the name already matches, which makes a repeat
                // press harmless.
                if (current.name != name) {
                    service.rename(beacon.id, name)
                    checkpoint()
                }
                // The displayed name comes from a fresh inventory read, not from the draft field.
                beacons().singleOrNull { it.id == beacon.id } ?: error("Résultat non relu")
            }) { saved ->
                if (page("Nom relu sur le service", saved.name)) {
                    panel.message("C’est le nom retourné, pas une confirmation optimiste du brouillon.")
                    footer()
                }
            }
        }
        footer()
    }

    fun remove(beacon: WakeBeacon) {
        if (!page("Retirer ${beacon.name} ?", "Association de ce relais au compte")) return
        panel.message("Ce Beacon ne pourra plus réveiller les PC via ton compte. Le réutiliser nécessitera une nouvelle association. Aucun PC ni autre relais ne sera retiré.")
        panel.button("Conserver ce relais", true) { close(false) }
        panel.button("Confirmer le retrait", remote = true) { run("Retrait ciblé…", {
            val current = beacons().singleOrNull { it.id == beacon.id }
            // A relay that is already missing skips the revoke call and goes straight to the
            // absence check. A relay whose name changed since the page opened fails the check and
            // is not revoked.
            if (current != null) {
                check(current.name == beacon.name)
                service.revoke(beacon.id); checkpoint()
            }
            // Success is declared only when a fresh inventory no longer lists this id.
            check(beacons().none { it.id == beacon.id }) { "Relais encore présent" }
        }) {
            if (page("Relais absent de l’inventaire", "Le service ne retourne plus ce relais pour ton compte.")) footer()
        } }
        footer()
    }
}
