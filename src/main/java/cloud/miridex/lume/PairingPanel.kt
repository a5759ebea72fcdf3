package cloud.miridex.lume

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/**
 * Association d'un PC Helio ou d'un relais de réveil au compte : choix de la méthode (METHODS),
 * saisie du code (CODE), attente de la réponse (WAITING) et résultat (DONE).
 *
 * Le panneau n'envoie rien lui-même : Valider passe le code et le nom à onClaim, puis l'activité
 * répond par succeeded() ou failed(). codeInput reste le même champ d'une page à l'autre, pour
 * que le scanner QR puisse y écrire le code lu.
 */
internal class PairingPanel(context: Context) : LumeMenuPanel(context) {
    var onClaim: (code: String, name: String) -> Unit = { _, _ -> }
    var onScan: () -> Unit = {}
    var onClose: () -> Unit = {}
    var onViewDevices: () -> Unit = {}
    var onHelp: () -> Unit = {}
    var onLocal: () -> Unit = {}

    val codeInput: EditText = field("Code d’association", InputType.TYPE_CLASS_TEXT or
        InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS).apply {
        filters = arrayOf(InputFilter.LengthFilter(64))
        imeOptions = EditorInfo.IME_ACTION_NEXT
    }
    private val nameInput: EditText = field("Nom dans Lume (facultatif)", InputType.TYPE_CLASS_TEXT or
        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES).apply {
        imeOptions = EditorInfo.IME_ACTION_DONE
    }

    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val status = TextView(context).apply {
        textSize = 15f
        setPadding(0, dp(4), 0, dp(12))
        // A polite live region lets screen readers announce the waiting state and failures.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private var page = PairingPage.METHODS
    private var message = ""
    private var failure = false
    private var registration: CloudPairingRegistration? = null
    private var revision = 0L

    init {
        background = LumeMenuChrome.panelBackground()
        isFillViewport = true
        addView(body)
        nameInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_DONE || page != PairingPage.CODE) return@setOnEditorActionListener false
            submit(); true
        }
        render()
    }

    /** Page de saisie du code ; le code et le nom déjà saisis sont gardés. */
    fun showCode() {
        show(PairingPage.CODE)
    }

    fun succeeded(registration: CloudPairingRegistration) {
        this.registration = registration
        show(PairingPage.DONE)
    }

    /** Retour à la saisie avec le message en rouge ; le code reste pour une nouvelle tentative. */
    fun failed(message: String) {
        show(PairingPage.CODE, message, failure = true)
        codeInput.requestFocus()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        // Reopening never shows a finished pairing, nor a wait whose reply may have been dropped
        // while the panel was closed. Rebuilt before super, so the entry animation runs on the new
        // page.
        if (changedView === this && visibility == VISIBLE) when (page) {
            PairingPage.DONE -> {
                codeInput.text.clear()
                nameInput.text.clear()
                show(PairingPage.METHODS)
            }
            PairingPage.WAITING -> show(
                PairingPage.CODE,
                "La demande précédente n’a pas été confirmée. Actualise Mes PC avant de renvoyer ce code.",
                failure = true,
            )
            else -> Unit
        }
        super.onVisibilityChanged(changedView, visibility)
    }

    private fun show(page: PairingPage, message: String = "", failure: Boolean = false) {
        this.page = page
        this.message = message
        this.failure = failure
        render()
    }

    /** Empty code: the field says so and nothing is sent. */
    private fun submit() {
        // Spaces and lower case from a hand-typed code are dropped, as for a code read from a QR.
        val code = codeInput.text.toString().filterNot(Char::isWhitespace).uppercase()
        if (code.isEmpty()) {
            codeInput.error = "Saisis le code affiché sur le PC ou le relais."
            codeInput.requestFocus()
            return
        }
        val rawName = nameInput.text.toString()
        val name = if (rawName.isBlank()) "" else normalizedHostName(rawName) ?: run {
            nameInput.error = "Saisis de 1 à 64 caractères, sans retour à la ligne."
            nameInput.requestFocus()
            return
        }
        codeInput.error = null
        nameInput.error = null
        show(PairingPage.WAITING, "Vérification du code auprès de ton compte…")
        onClaim(code, name)
    }

    private fun render() {
        // Each render takes a new revision, so buttons of an earlier page do nothing.
        val current = ++revision
        listOf(codeInput, nameInput, status).forEach { (it.parent as? ViewGroup)?.removeView(it) }
        body.removeAllViews()
        scrollTo(0, 0)

        fun action(label: String, main: Boolean = false, callback: () -> Unit): View =
            LumeMenuChrome.button(this, label, main) { if (revision == current) callback() }
                .also { body.addView(it, itemParams()) }

        fun text(value: String) {
            body.addView(LumeMenuChrome.subtitle(context, value).apply { setPadding(0, 0, 0, dp(16)) })
        }

        val preferred: View? = when (page) {
            PairingPage.METHODS -> {
                body.addView(LumeMenuChrome.header(context, "Ajouter un appareil", "Un PC Helio ou un relais de réveil"))
                text("Sur le PC, ouvre Helio et choisis d’associer un appareil : un code et un QR code s’affichent. Un relais de réveil affiche son propre code.")
                body.addView(status)
                val code = action("Saisir le code", main = true) { showCode() }
                action("Scanner le QR code") { scan() }
                action("Accéder en local") { onLocal() }
                action("Aide et guides") { onHelp() }
                action("Fermer") { onClose() }
                code
            }
            PairingPage.CODE -> {
                body.addView(LumeMenuChrome.header(context, "Code d’association", "Affiché par Helio ou par le relais"))
                text("Saisis le code tel qu’il s’affiche. Le nom est facultatif : c’est celui que tes appareils verront.")
                body.addView(codeInput, itemParams())
                body.addView(nameInput, itemParams())
                body.addView(status)
                action("Valider", main = true) { submit() }
                action("Scanner le QR code") { scan() }
                action("Autres méthodes") { show(PairingPage.METHODS) }
                action("Aide et guides") { onHelp() }
                action("Fermer") { onClose() }
                codeInput.takeIf { it.text.isNullOrBlank() } ?: nameInput
            }
            PairingPage.WAITING -> {
                body.addView(LumeMenuChrome.header(context, "Association en cours", "Réponse de ton compte attendue"))
                text("Le code est envoyé une seule fois. Si tu fermes, vérifie Mes PC avant de générer un nouveau code.")
                body.addView(status)
                action("Fermer") { onClose() }
            }
            PairingPage.DONE -> {
                val kind = registration?.deviceKind
                body.addView(LumeMenuChrome.header(
                    context,
                    when (kind) {
                        CloudDeviceKind.HELIO -> "PC associé"
                        CloudDeviceKind.WAKE_BEACON -> "Relais associé"
                        else -> "Appareil associé"
                    },
                    "Ajouté à ton compte",
                ))
                text(when (kind) {
                    CloudDeviceKind.HELIO -> "Le PC apparaît dans Mes PC après actualisation. Aucune session ne démarre automatiquement."
                    CloudDeviceKind.WAKE_BEACON -> "Le relais apparaît dans Mes PC, parmi les relais de réveil, après actualisation."
                    else -> "Cette version de Lume ne sait pas encore utiliser cet appareil."
                })
                body.addView(status)
                val devices = action("Voir mes PC", main = true) { onViewDevices() }
                action("Associer un autre appareil") {
                    codeInput.text.clear()
                    nameInput.text.clear()
                    show(PairingPage.METHODS)
                }
                action("Fermer") { onClose() }
                devices
            }
        }
        val waiting = page == PairingPage.WAITING
        codeInput.isEnabled = !waiting
        nameInput.isEnabled = !waiting
        status.text = message
        status.setTextColor(if (failure) LumeMenuChrome.danger else LumeMenuChrome.amberSoft)
        status.visibility = if (message.isBlank()) GONE else VISIBLE
        LumeMenuChrome.restoreFocus(this, body, preferred)
    }

    /** The code page is shown first, so the code read from the QR lands in a visible field. */
    private fun scan() {
        if (page != PairingPage.CODE) showCode()
        onScan()
    }

    private fun field(hintText: String, type: Int): EditText = EditText(context).apply {
        hint = hintText
        contentDescription = hintText
        setSingleLine(true)
        inputType = type
        // Neither restored from saved view state nor offered to autofill.
        isSaveEnabled = false
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        setTextColor(LumeMenuChrome.title)
        setHintTextColor(LumeMenuChrome.secondary)
        background = LumeMenuChrome.card(context)
        minimumHeight = dp(52)
        setPadding(dp(16), dp(12), dp(16), dp(12))
    }

    private fun itemParams() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = dp(12) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Same column as the welcome panel: 540dp at most, centred, 24dp on narrow screens.
        val horizontal = max(dp(24), (width - dp(540)) / 2)
        body.setPadding(horizontal, dp(32), horizontal, dp(32))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun dp(value: Int): Int = LumeMenuChrome.dp(context, value)
}
