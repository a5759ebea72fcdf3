/*
 * Shows a dialog that previews a sanitised diagnostic report and sends it only after explicit
 * consent. open sanitises up to eight sections with safeDiagnosticText and selects them all. It
 * builds the checkboxes, preview, consent boxes and buttons, each bound to a generation ticket, so
 * callbacks from an older opening do nothing. submit saves the report to the store, re-reads it
 * and marks an attempt before launching the injected upload on the given scope. The returned
 * receipt is stored through acknowledge. The receipt, record and sourceUncertain state together
 * decide whether sending is allowed again or needs retry consent. close invalidates tickets and
 * cancels the job.
 */
package cloud.miridex.lume

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Any line matching the pattern is replaced whole by a placeholder. Other lines lose control
 * characters except tab and are cut to 1500 characters. For example, "Bearer x" becomes "[ligne
 * sensible exclue]", while "fps 60" is kept as is.
 */
internal fun safeDiagnosticText(raw: String): String {
    // The pattern is case-insensitive. It covers credential words, input-related words as whole
    // words, http/ws URLs, drive and Unix home/temp paths, email-like strings and one token-shaped
    // prefix.
    val forbidden = Regex(
        "(?i)(authorization|bearer\\s|token|password|passwd|secret|" +
            "api[_-]?key|pair(?:ing)?[_ -]?code|invitation[_ -]?code|code d[’']accès|" +
            "\\b(input|keypress|clipboard|typed|frappe|saisie|pin|otp)\\b|" +
            "https?://|wss?://|[a-z]:\\\\|/(users|home|tmp|var)/|" +
            "[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}|eyJ[a-zA-Z0-9_-]+\\.)"
    )
    // The 60000-character cut happens before splitting, so the last line may be cut mid-way. At
    // most 450 lines are kept after filtering.
    return raw.take(60_000).lineSequence().map { line ->
        if (forbidden.containsMatchIn(line)) {
            "[ligne sensible exclue]"
        } else {
            // Parmi les caractères de contrôle, seule la tabulation est conservée.
            line.filter { !it.isISOControl() || it == '\t' }.take(1_500)
        }
    }.take(450).joinToString("\n")
}

internal class DiagnosticReportFlow(
    private val context: Context,
    private val scope: CoroutineScope,
    private val owner: () -> String?,
    private val store: NativeCampaignReports,
    private val upload: suspend (NativeCampaignReport) -> String,
    private val canSend: () -> Boolean,
    private val export: (String) -> Unit,
    private val releaseInput: () -> Unit = {},
    private val onClosed: () -> Unit = {}
) {
    // The dialog currently shown. close() clears it before dismissing, which lets the dismiss
    // listener tell its own dismissal apart from a user dismissal.
    private var dialog: Dialog? = null
    internal var panel: LumeMenuPanel? = null
        private set
    private var column: android.widget.LinearLayout? = null
    private var consent: CheckBox? = null
    private var retryConsent: CheckBox? = null
    private var notice: TextView? = null
    private var preview: TextView? = null
    private var send: TextView? = null
    private var selects: List<CheckBox> = emptyList()
    private var sections: List<DiagnosticSection> = emptyList()
    // The section ids chosen by the user. body() follows the order of sections, not the insertion
    // order of this set.
    private val selected = linkedSetOf<String>()
    private var busy = false
    private var job: Job? = null
    // Incremented by every open and close. A ticket captured at opening stays valid only while it
    // equals this value.
    private var generation = 0L
    private var closed = true
    // The owner at opening, or "local" when there is none. Reports are saved and listed under this
    // key.
    private var snapshotOwner = ""
    // The server receipt for the current body. While it is non-blank, the consent box and the send
    // button stay disabled.
    private var receipt = ""
    // The stored report whose text equals the current body, or null when the selection no longer
    // matches any stored report.
    private var record: NativeCampaignReport? = null
    // The report captured at opening or at the last save. It is restored into record when the
    // selection returns to the same text.
    private var original: NativeCampaignReport? = null
    // True when an attempt is known to have happened without a confirmed receipt. In that case
    // sending also requires the retry consent box.
    private var sourceUncertain = false
    // Body and receipt last accepted by Lume. Selection changes make it stale;
    // restoring the exact same body may reuse only that matching receipt.
    private var deliveredReceipt = ""
    private var deliveredBody: String? = null

    val isShowing: Boolean get() = dialog?.isShowing == true

    // A ticket stays current only while this dialog is open, no newer open or
    // close has happened, and the owner is still the one captured at opening.
    private fun current(ticket: Long): Boolean = !closed && ticket == generation &&
        (owner() ?: "local") == snapshotOwner

    private fun dp(value: Int) = LumeMenuChrome.dp(context, value)

    // Selected sections are joined with blank lines; the section with id "saved" contributes only
    // its text. For example, "Réseau"/"x" plus saved "y" gives "Réseau\nx\n\ny". The result is
    // capped at 63000 characters.
    private fun body(): String = sections
        .filter { it.id in selected }
        .joinToString("\n\n") {
            if (it.id == "saved") it.text
            else "${it.title}\n${it.text}"
        }
        .take(63000)

    fun open(values: List<DiagnosticSection>, existing: NativeCampaignReport? = null) {
        // Closing first cancels any running upload and invalidates the previous opening's ticket.
        close()
        snapshotOwner = owner() ?: "local"
        // A report belonging to another owner is refused silently: the flow stays closed and no
        // dialog is built.
        if (existing != null && existing.owner != snapshotOwner) return
        releaseInput()
        closed = false
        val ticket = generation + 1
        generation = ticket
        // At most 8 sections are kept, and titles are cut to 100 characters after sanitising.
        sections = values.take(8).map {
            it.copy(
                title = safeDiagnosticText(it.title).take(100),
                text = safeDiagnosticText(it.text)
            )
        }
        selected.clear()
        sections.forEach { selected += it.id }
        // Because sanitising can change the text, an existing report is reused as record only if
        // its text equals the rebuilt body.
        record = existing?.takeIf { it.text == body() }
        original = record
        receipt = existing?.receipt.orEmpty()
        // deliveredBody is only set when a receipt exists, so later selection changes can restore
        // that receipt only for this exact body.
        deliveredBody = body().takeIf { receipt.isNotBlank() }
        deliveredReceipt = receipt
        // A report that was attempted but has no receipt is treated as uncertain from the start,
        // so the retry consent box appears.
        sourceUncertain = existing?.attempted == true && receipt.isBlank()

        val panel = LumeMenuPanel(context).apply { background = LumeMenuChrome.panelBackground() }
        this.panel = panel
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(24), dp(22), dp(24))
        }
        this.column = column
        panel.addView(column)

        // Buttons act only while this opening is still current.
        fun button(label: String, action: () -> Unit) =
            LumeMenuChrome.button(panel, label) {
                if (current(ticket)) action()
            }.also {
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }
                column.addView(it, params)
            }

        column.addView(LumeMenuChrome.header(context, "Rapport de diagnostic",
            "Aperçu local · aucun envoi à l’ouverture", LumeMenuIcon.Kind.SETTINGS))
        val back = button("Retour") { close() }
        column.addView(LumeMenuChrome.subtitle(context,
            "Choisis les catégories incluses. Aucun journal brut, crash, journal du PC, image, code d’accès ni frappe n’est joint. Les observations ne prouvent pas une cause."))
        selects = sections.map { section ->
            CheckBox(context).apply {
                text = section.title
                setTextColor(LumeMenuChrome.title)
                minHeight = dp(48)
                isChecked = true
                // Toggling is ignored while an upload is running or after the opening has gone
                // stale.
                setOnCheckedChangeListener { _, enabled ->
                    if (!current(ticket) || busy) return@setOnCheckedChangeListener
                    if (enabled) selected += section.id else selected -= section.id
                    // Changing the report immediately stales its old receipt; a
                    // restored identical report may reuse only its exact original.
                    record = original?.takeIf { it.text == body() }
                    // For example, unchecking a section after a successful send changes the body,
                    // so the receipt becomes empty and sending is possible again. Checking it back
                    // restores the delivered receipt.
                    receipt = if (body() == deliveredBody) deliveredReceipt else record?.receipt.orEmpty()
                    // Any content change clears both consents, so the new preview must be approved
                    // again.
                    consent?.isChecked = false
                    retryConsent?.isChecked = false
                    preview?.text = body().ifBlank { "Aucune catégorie sélectionnée." }
                    update("Contenu modifié : relis l’aperçu puis donne un nouvel accord.")
                }
                column.addView(this)
            }
        }
        preview = LumeMenuChrome.subtitle(context, body()).apply {
            textSize = 13f; setTextIsSelectable(true); setPadding(0, dp(16), 0, dp(16))
            column.addView(this)
        }
        consent = CheckBox(context).apply {
            setText(R.string.diagnostic_consent)
            setTextColor(LumeMenuChrome.title)
            minHeight = dp(48); isChecked = false
            setOnCheckedChangeListener { _, _ -> updateControls() }
            column.addView(this)
        }
        retryConsent = CheckBox(context).apply {
            setText(R.string.diagnostic_retry_consent)
            setTextColor(LumeMenuChrome.title)
            minHeight = dp(48); isChecked = false
            setOnCheckedChangeListener { _, _ -> updateControls() }
            column.addView(this)
        }
        notice = LumeMenuChrome.subtitle(context, "").apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            column.addView(this)
        }
        send = button("Envoyer à Lume") { submit(ticket) }
        button("Conserver sur cet appareil") {
            if (busy) return@button
            runCatching { save() }
                .onSuccess { update("Rapport conservé localement dans Mes rapports de tests. Aucun envoi effectué.") }
                .onFailure { update("Sauvegarde non confirmée. L’aperçu reste ouvert.") }
        }
        button("Exporter avec Android") {
            if (!busy && body().isNotBlank()) runCatching { export(body()) }
                .onFailure { update("Export impossible. L’aperçu reste disponible.") }
        }
        val dialog = Dialog(context, R.style.Theme_Lume_Dialog).apply {
            setContentView(panel)
            // The identity check means the dismissal triggered by close() itself does not call
            // close() a second time.
            setOnDismissListener { if (this@DiagnosticReportFlow.dialog === this) close() }
            show()
        }
        // The dialog width is the screen width capped at 620dp, and its height fills the screen.
        dialog.window?.setLayout(minOf(context.resources.displayMetrics.widthPixels, dp(620)), ViewGroup.LayoutParams.MATCH_PARENT)
        this.dialog = dialog
        update(if (receipt.isNotBlank()) {
            "Rapport d’origine déjà reçu par Lume · $receipt. Aucun nouvel envoi nécessaire."
        } else "Ton accord est nécessaire avant l’envoi. Le réglage des envois automatiques reste indépendant.")
        back.requestFocus()
    }

    // An existing record is returned without writing, so repeated saves of the same body create
    // one stored report. A blank body makes require throw, and callers catch this.
    private fun save(): NativeCampaignReport {
        val body = body()
        require(body.isNotBlank())
        val saved = record ?: store.save(snapshotOwner, body, "lume-native-diagnostic-1").also {
            record = it; original = it
        }
        return saved
    }

    private fun update(message: String) {
        notice?.text = message
        updateControls()
    }

    private fun updateControls() {
        // retry is true when an attempt was recorded or is uncertain and no receipt is known.
        val attempted = record?.attempted == true || sourceUncertain
        val retry = attempted && receipt.isBlank()
        selects.forEach { it.isEnabled = !busy }
        consent?.isEnabled = !busy && receipt.isBlank()
        retryConsent?.visibility = if (retry) View.VISIBLE else View.GONE
        retryConsent?.isEnabled = !busy
        // Sending needs all of the following: not busy, a current opening, a logged-in owner,
        // canSend, a non-blank body, no receipt, consent, and retry consent when retry applies.
        send?.isEnabled = !busy && current(generation) && owner() != null && canSend() &&
            body().isNotBlank() && receipt.isBlank() && consent?.isChecked == true &&
            (!retry || retryConsent?.isChecked == true)
        send?.alpha = if (send?.isEnabled == true) 1f else 0.45f
        // Without an owner, the login message replaces whatever notice was set just before.
        if (owner() == null) notice?.setText(R.string.diagnostic_login_required)
    }

    private fun submit(ticket: Long) {
        if (!current(ticket) || send?.isEnabled != true) return
        // The report is saved before anything is sent. If saving fails, nothing is sent.
        val value = runCatching { save() }.getOrElse {
            update("Impossible de conserver le rapport avant envoi. Rien envoyé.")
            return
        }
        // Re-read the stored report so that a receipt or an attempt already
        // recorded for it is not followed by a new POST.
        val currentRecord = store.list(snapshotOwner).firstOrNull { it.id == value.id }
        if (!currentRecord?.receipt.isNullOrBlank()) {
            record = currentRecord; original = currentRecord; receipt = currentRecord?.receipt.orEmpty()
            deliveredBody = body(); deliveredReceipt = receipt
            update("Rapport déjà reçu par Lume · $deliveredReceipt. Aucun nouvel envoi nécessaire."); return
        }
        // The stored copy shows an attempt that this flow did not make, so sending stops and both
        // consents are cleared until the user checks.
        if (currentRecord?.attempted == true && !value.attempted) {
            record = currentRecord; original = currentRecord; sourceUncertain = true
            consent?.isChecked = false; retryConsent?.isChecked = false
            update("Un envoi a déjà été tenté. Vérifie son résultat avant un éventuel réessai."); return
        }
        try {
            // The attempt is recorded before the upload starts. A crash or close during the POST
            // then leaves the report marked as attempted.
            store.markAttempt(value)
            val attempt = value.copy(attempted = true)
            record = attempt; original = attempt
            sourceUncertain = true
        } catch (exception: Exception) {
            update("État d’envoi non sauvegardé. Rien envoyé."); return
        }
        // busy disables the checkboxes and the send button, and makes the save and export buttons
        // do nothing.
        busy = true
        update("Envoi en cours. Fermer n’annule pas un POST déjà reçu par le serveur.")
        val request = value
        job = scope.launch {
            try {
                val response = upload(request)
                // A response that is empty, longer than 128 characters or has other characters
                // makes require throw, which takes the failure branch below.
                require(response.isNotBlank() && response.length <= 128 &&
                    response.all { it.isLetterOrDigit() || it in "-_." })
                // The receipt is acknowledged in the store even when the dialog has since closed.
                // Only the UI updates below depend on the ticket.
                val accepted = runCatching { store.acknowledge(request, response) }.isSuccess
                if (current(ticket)) {
                    receipt = response
                    record = request.copy(receipt = response, attempted = true)
                    original = record
                    busy = false
                    deliveredBody = body(); deliveredReceipt = response
                    update("Rapport reçu par Lume · $response" +
                        if (accepted) "" else " · accusé local non sauvegardé, ne renvoie pas ce rapport.")
                }
            } catch (exception: CancellationException) {
                // Cancellation from close() is rethrown so the coroutine ends as cancelled instead
                // of showing a failure message.
                throw exception
            } catch (exception: Exception) {
                if (current(ticket)) {
                    busy = false
                    consent?.isChecked = false
                    retryConsent?.isChecked = false
                    update("Réception non confirmée. Rapport conservé. Le serveur ne garantit pas le dédoublonnage : un réessai peut créer un doublon.")
                }
            } finally {
                // Re-enables the controls for the still-current opening whatever branch ran.
                if (current(ticket)) { busy = false; updateControls() }
            }
        }
    }

    // Can be called repeatedly. onClosed runs only when a dialog was actually shown.
    fun close() {
        closed = true
        generation += 1
        job?.cancel(); job = null; busy = false
        val closing = dialog
        dialog = null
        closing?.dismiss()
        if (closing != null) onClosed()
    }

    fun contextChanged() {
        // When the owner differs from the one captured at opening, the dialog closes.
        if (!closed && (owner() ?: "local") != snapshotOwner) close()
    }

    // Picks up receipts or attempts recorded in the store by other paths, but only while this
    // opening is current and idle.
    fun refresh() {
        contextChanged()
        if (current(generation) && !busy) {
            val exact = record?.let { value ->
                store.list(snapshotOwner).firstOrNull { it.id == value.id }
            }
            if (!exact?.receipt.isNullOrBlank()) {
                record = exact; original = exact; receipt = exact?.receipt.orEmpty()
                deliveredBody = body(); deliveredReceipt = receipt
                update("Rapport déjà reçu par Lume · $deliveredReceipt. Aucun nouvel envoi nécessaire."); return
            }
            if (exact?.attempted == true && record?.attempted != true) {
                record = exact; original = exact; sourceUncertain = true
                consent?.isChecked = false; retryConsent?.isChecked = false
                update("Un envoi a déjà été tenté. Vérifie son résultat avant un éventuel réessai."); return
            }
            updateControls()
        }
    }
}
