package cloud.miridex.lume

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Multi-receiver control transfer: a spectator asks for the controls (ask, observe), the controller
 * reads the pending requests and accepts or refuses one (loadPending, review).
 */
internal class SessionControlFlow(
    context: Context,
    private val scope: CoroutineScope,
) {
    val panel = FriendsGuestPanel(context)
    private val dialog = Dialog(context, R.style.Theme_Lume_Dialog)
    private var job: Job? = null
    // Bumped on every page and every close, so a task or button from an earlier page is ignored.
    private var generation = 0L
    private var controller = false
    private var valid: () -> Boolean = SessionControlValidFalse
    private var returned: () -> Unit = SessionControlReturnedNoOp
    private var handover: () -> Unit = SessionControlOpenNoOp
    // Last status seen for this device's own request, so a retry follows the same request.
    private val latest = Ref.ObjectRef<NativeControlTransferRequest>()

    lateinit var service: SessionControlService
        private set
    /** Receives the transfer token, or null when Helio reports the controls as free. */
    var consume: (String?) -> Unit = SessionControlConsumeNoOp
        private set
    var watch: () -> Unit = SessionControlWatchNoOp
        private set
    /** True once a request was sent in this opening; ask() then follows it instead of sending another. */
    var controlRequested = false

    init {
        dialog.setContentView(panel)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { close(confirmationReturn = true) }
        dialog.setOnKeyListener { _, code, event ->
            when (code) {
                KeyEvent.KEYCODE_BUTTON_A -> {
                    // Both key phases are consumed, but the action runs only on release.
                    if (event.action == KeyEvent.ACTION_UP) dialog.currentFocus?.takeIf { it.isEnabled }?.performClick()
                    true
                }
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_UP) close(confirmationReturn = true)
                    true
                }
                else -> false
            }
        }
    }

    val isShowing: Boolean get() = dialog.isShowing

    fun close(confirmationReturn: Boolean = false) {
        // Read before `valid` is reset below, since afterwards it always yields false.
        val returnAllowed = confirmationReturn && valid()
        generation += 1
        job?.cancel()
        job = null
        panel.clear()
        if (isShowing) dialog.dismiss()
        valid = SessionControlFlowNeverValid
        consume = SessionControlFlowNoConsume
        watch = SessionControlFlowNoAction
        handover = SessionControlFlowNoAction
        // Runs after teardown and at most once, because `returned` is replaced right after.
        if (returnAllowed) returned()
        returned = SessionControlFlowNoAction
    }

    /**
     * Opens on home(); a caller answering a request or asking right away calls review() or ask()
     * next. `handover` runs once this device has accepted to pass the controls.
     */
    fun open(
        controller: Boolean,
        current: () -> Boolean,
        service: SessionControlService,
        consume: (String?) -> Unit,
        handover: () -> Unit,
        watch: () -> Unit,
        returned: () -> Unit,
    ) {
        close()
        if (!current()) return
        this.controller = controller
        valid = current
        this.service = service
        this.consume = consume
        this.handover = handover
        this.watch = watch
        this.returned = returned
        controlRequested = false
        latest.element = null
        dialog.show()
        dialog.window?.apply {
            val metrics = panel.resources.displayMetrics
            // Landscape gets a 360 dp side panel at the end edge; portrait uses the full width.
            setLayout(if (metrics.widthPixels > metrics.heightPixels) panel.dp(360) else ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.END)
        }
        home()
    }

    fun home() {
        if (!page("Contrôle du PC", if (controller) "Tu as les commandes de ce PC." else "Tu regardes ce PC en spectateur.")) return
        if (controller) {
            panel.message("Un autre appareil peut te demander les commandes. Rien ne change tant que tu n’as pas accepté ; après avoir accepté, tu continues à regarder.")
            button("Voir les demandes en attente") { loadPending() }
        } else {
            panel.message("L’appareil qui a les commandes doit accepter ta demande sur son écran.")
            button("Demander le contrôle") { ask() }
            button("Regarder seulement", SessionControlHomeWatch(this))
        }
        button("Retour au menu", SessionControlPageClose(this))
        panel.focusEntry()
    }

    /** Sends a request, or keeps following the one already sent in this opening. */
    fun ask() {
        val existing = latest.element?.takeIf { controlRequested }
        follow(existing)
    }

    /** Follows a request already sent, without sending a new one. */
    fun observe(request: NativeControlTransferRequest) {
        follow(request)
    }

    private fun follow(existing: NativeControlTransferRequest?) {
        if (!page("Demander le contrôle", "Ta demande part vers l’appareil qui a les commandes.")) return
        controlRequested = true
        panel.notice(if (existing == null) "Envoi de la demande…" else "Lecture de ta demande en cours…")
        // A fresh request: if the other device has left, Helio answers that the controls are free.
        button("Vérifier") {
            controlRequested = false
            ask()
        }
        button("Regarder seulement", SessionControlHomeWatch(this))
        button("Retour", SessionControlHomeHome(this))
        panel.focusEntry()
        task(retry = { latest.element?.let(::observe) ?: ask() }, SessionControlFlowFollowRequest(existing, this, latest))
    }

    fun loadPending() {
        if (!page("Demandes de contrôle", "Les appareils qui demandent les commandes de ce PC.")) return
        panel.notice("Lecture des demandes…")
        button("Actualiser", SessionControlLoadPendingReload(this))
        button("Retour", SessionControlLoadPendingHome(this))
        panel.focusEntry()
        task(retry = ::loadPending) { token ->
            val pending = service.pending().filter { usableControlRequest(it) && it.state == NativeControlTransferState.PENDING }
            checkpoint(token)
            panel.notice(
                when (pending.size) {
                    0 -> "Aucune demande en attente."
                    1 -> "1 demande en attente."
                    else -> "${pending.size} demandes en attente."
                }
            )
            pending.forEach { button("Examiner · ${it.requesterLabel}", SessionControlLoadPendingReview(this, it)) }
        }
    }

    fun review(request: NativeControlTransferRequest) {
        if (!page("Passer les commandes ?", "${request.requesterLabel} demande les commandes de ce PC.")) return
        if (!usableControlRequest(request) || request.state != NativeControlTransferState.PENDING) {
            panel.notice("Cette demande n’est plus valable. Tu gardes les commandes.")
        } else {
            panel.notice("Demande valable encore ${request.expiresInSeconds} s.")
            panel.message("En acceptant, ${request.requesterLabel} prend le clavier, la souris et la manette. Tu continues à regarder l’image.")
            button("Accepter et passer les commandes") { decide(request, approved = true) }
            button("Refuser") { decide(request, approved = false) }
        }
        button("Retour", SessionControlReviewHome(this))
        panel.focusEntry()
    }

    private fun decide(request: NativeControlTransferRequest, approved: Boolean) {
        if (!page("Passer les commandes ?", "${request.requesterLabel} demande les commandes de ce PC.")) return
        panel.notice("Réponse envoyée à Helio…")
        task(retry = { review(request) }) { token ->
            val result = service.decide(request.requestId, approved)
            checkpoint(token)
            check(result.requestId == request.requestId)
            if (approved && result.state == NativeControlTransferState.APPROVED) {
                // Read before close(), which resets it, and run after the panel is gone.
                val viewer = handover
                close()
                viewer()
                return@task
            }
            panel.notice(
                when {
                    !approved -> "Demande refusée. Tu gardes les commandes."
                    else -> "Cette demande n’est plus valable. Tu gardes les commandes."
                }
            )
            button("Retour", SessionControlDecideHome(this))
            button("Fermer", SessionControlDecideClose(this))
            panel.focusEntry()
        }
    }

    /** Adds a button to the current page; it acts only while that page is still shown. */
    fun button(label: String, action: () -> Unit) {
        val token = generation
        panel.button(label) { if (owned(token)) action() }
    }

    /** Throws CancellationException once the page of `token` is gone or the session changed. */
    suspend fun checkpoint(token: Long) {
        currentCoroutineContext().ensureActive()
        if (!owned(token)) throw CancellationException("flux de contrôle périmé")
    }

    /** Interval between two status reads of a pending request. */
    suspend fun pause() {
        delay(1_000L)
    }

    private fun owned(token: Long) = isShowing && token == generation && valid()

    // New page: cancels the running task. Closes instead when the session is no longer current.
    private fun page(title: String, description: String): Boolean {
        if (!isShowing || !valid()) {
            close()
            return false
        }
        generation += 1
        job?.cancel()
        job = null
        panel.page(title, description)
        return true
    }

    private fun task(retry: () -> Unit, body: suspend (Long) -> Unit) {
        val token = generation
        // Started lazily so that `job` is assigned before the body runs.
        scope.launch(start = CoroutineStart.LAZY) {
            try {
                body(token)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                DiagLog.add("controle: echec (${error.javaClass.simpleName})")
                if (owned(token)) {
                    panel.notice("Helio n’a pas pu traiter la demande. Aucun changement de contrôle n’a été fait.")
                    button("Réessayer", SessionControlTaskRetry(retry))
                    button("Retour", SessionControlHomeRetry(this@SessionControlFlow))
                    panel.focusEntry()
                }
            } finally {
                // A newer page may already own `job`, so only this page's own job is cleared.
                if (token == generation) job = null
            }
        }.also { job = it }.start()
    }
}
