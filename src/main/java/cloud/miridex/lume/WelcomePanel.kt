package cloud.miridex.lume

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/**
 * Accueil et connexion : présentation (INTRO), compte Lume (LOGIN), accès local par IP ou code
 * relais (LOCAL) et ancienne connexion directe (LEGACY).
 *
 * Les champs sont ceux de l'activité (e-mail, mot de passe, adresse) : le panneau les détache de
 * leur parent et les place dans la page affichée, l'activité les lit elle-même.
 */
internal class WelcomePanel(
    context: Context,
    private val emailInput: EditText,
    private val passwordInput: EditText,
    private val manualInput: EditText,
) : LumeMenuPanel(context) {
    /** Suivant sur la présentation, et Retour depuis l'accès local. */
    var onNext: (() -> Unit)? = null
    /** Appelé avant onNext quand la présentation est validée. */
    var onIntroSeen: (() -> Unit)? = null
    var onLogin: (() -> Unit)? = null
    var onLocal: (() -> Unit)? = null
    var onLegacy: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    var onHelp: (() -> Unit)? = null

    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val status = TextView(context).apply {
        textSize = 15f
        setPadding(0, dp(12), 0, dp(12))
        // A polite live region lets screen readers announce progress and failures.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        visibility = GONE
    }
    private var page = WelcomePage.INTRO
    private var message = ""
    private var failure = false
    private var busy = false
    private var revision = 0L
    private var primary: View? = null
    private var cancel: View? = null
    /** Buttons that change page or leave; they wait while an attempt runs. */
    private val navigation = mutableListOf<View>()

    init {
        background = LumeMenuChrome.panelBackground()
        isFillViewport = true
        addView(body)
        // The keyboard's action key submits the page, as the primary button would.
        passwordInput.imeOptions = EditorInfo.IME_ACTION_DONE
        passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_DONE || page != WelcomePage.LOGIN || busy) return@setOnEditorActionListener false
            onLogin?.invoke(); true
        }
        manualInput.imeOptions = EditorInfo.IME_ACTION_GO
        manualInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_GO || busy) return@setOnEditorActionListener false
            when (page) {
                WelcomePage.LOCAL -> onLocal?.invoke()
                WelcomePage.LEGACY -> onLegacy?.invoke()
                else -> return@setOnEditorActionListener false
            }
            true
        }
    }

    /**
     * Remet le panneau à zéro et l'affiche : présentation tant qu'elle n'a pas été vue
     * (préférence "ui_intro_seen"), sinon connexion.
     */
    fun open() {
        val seen = context.getSharedPreferences("lume", Context.MODE_PRIVATE).getBoolean("ui_intro_seen", false)
        showPage(if (seen) WelcomePage.LOGIN else WelcomePage.INTRO)
        visibility = VISIBLE
    }

    /** Changing page drops the previous page's message and busy state. */
    fun showPage(page: WelcomePage) {
        this.page = page
        message = ""
        failure = false
        busy = false
        render()
    }

    /** Message de progression ; busy bloque la saisie et propose d'annuler. */
    fun update(message: String, busy: Boolean) {
        this.message = message
        failure = false
        this.busy = busy
        refreshState()
    }

    /** Échec : le message est affiché en rouge et la saisie redevient possible. */
    fun showFailure(message: String) {
        this.message = message
        failure = true
        busy = false
        refreshState()
        val field = when (page) {
            WelcomePage.LOGIN -> if (emailInput.text.isNullOrBlank()) emailInput else passwordInput
            WelcomePage.LOCAL, WelcomePage.LEGACY -> manualInput
            WelcomePage.INTRO -> null
        }
        field?.requestFocus()
    }

    private fun render() {
        // Each render takes a new revision, so buttons of an earlier page do nothing.
        val current = ++revision
        navigation.clear()
        primary = null
        cancel = null
        listOf(emailInput, passwordInput, manualInput, status).forEach { (it.parent as? ViewGroup)?.removeView(it) }
        body.removeAllViews()
        scrollTo(0, 0)

        fun action(label: String, main: Boolean = false, always: Boolean = false, callback: () -> Unit): View {
            val view = LumeMenuChrome.button(this, label, main) {
                if (revision == current && (always || !busy)) callback()
            }
            body.addView(view, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(12) })
            if (!always) navigation += view
            return view
        }

        fun field(view: EditText) {
            body.addView(view, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(12) })
        }

        fun text(value: String) {
            body.addView(LumeMenuChrome.subtitle(context, value).apply { setPadding(0, 0, 0, dp(16)) })
        }

        when (page) {
            WelcomePage.INTRO -> {
                body.addView(LumeMenuChrome.header(context, "Bienvenue", "Ton PC, sur cet écran"))
                text("Lume affiche ton PC sur ce téléphone ou cette TV : un jeu, le bureau ou un second écran.")
                text("Connecte-toi à ton compte Lume pour retrouver tes PC. Sans compte, l’accès local reste possible sur ton réseau.")
                body.addView(status)
                primary = action("Suivant", main = true) {
                    onIntroSeen?.invoke()
                    onNext?.invoke()
                }
                action("Accéder en local") { showPage(WelcomePage.LOCAL) }
                action("Aide et guides", always = true) { onHelp?.invoke() }
            }
            WelcomePage.LOGIN -> {
                body.addView(LumeMenuChrome.header(context, "Connexion", "Ton compte Lume"))
                text("Saisis l’e-mail et le mot de passe de ton compte. Aucun jeu ne démarre automatiquement.")
                field(emailInput)
                field(passwordInput)
                body.addView(status)
                primary = action("Se connecter", main = true) { onLogin?.invoke() }
                cancel = action("Annuler", always = true) { onCancel?.invoke() }
                action("Accéder en local") { showPage(WelcomePage.LOCAL) }
                action("Aide et guides", always = true) { onHelp?.invoke() }
            }
            WelcomePage.LOCAL -> {
                body.addView(LumeMenuChrome.header(context, "Accès local", "Sans compte, sur ton réseau"))
                text("Saisis l’adresse IP du PC (ex. 192.168.1.20:9876) ou un code relais. Helio doit être ouvert sur le PC.")
                field(manualInput)
                body.addView(status)
                primary = action("Connexion directe", main = true) { onLocal?.invoke() }
                cancel = action("Annuler", always = true) { onCancel?.invoke() }
                action("Ancienne version de Helio") { showPage(WelcomePage.LEGACY) }
                action("Retour") { onNext?.invoke() }
            }
            WelcomePage.LEGACY -> {
                body.addView(LumeMenuChrome.header(context, "Ancienne connexion", "Pour un PC avec une ancienne version de Helio"))
                text("Utilise cette connexion seulement si la connexion directe échoue avec un Helio ancien. Saisis l’adresse IP du PC ou un code relais.")
                field(manualInput)
                body.addView(status)
                primary = action("Se connecter (ancienne méthode)", main = true) { onLegacy?.invoke() }
                cancel = action("Annuler", always = true) { onCancel?.invoke() }
                action("Retour") { showPage(WelcomePage.LOCAL) }
            }
        }
        refreshState()
        LumeMenuChrome.restoreFocus(this, body, when (page) {
            WelcomePage.INTRO -> primary
            WelcomePage.LOGIN -> if (emailInput.text.isNullOrBlank()) emailInput else passwordInput
            WelcomePage.LOCAL, WelcomePage.LEGACY -> manualInput
        })
    }

    /** Updates the message and enabled states in place, so typed text and focus stay. */
    private fun refreshState() {
        status.text = message
        status.setTextColor(if (failure) LumeMenuChrome.danger else LumeMenuChrome.amberSoft)
        status.visibility = if (message.isBlank()) GONE else VISIBLE
        listOf(emailInput, passwordInput, manualInput).forEach { it.isEnabled = !busy }
        (navigation + listOfNotNull(primary)).distinct().forEach {
            it.isEnabled = !busy
            it.alpha = if (busy) 0.45f else 1f
        }
        // Cancel is offered only while an attempt runs.
        cancel?.visibility = if (busy) VISIBLE else GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Same column as the bootstrap barrier: 540dp at most, centred, 24dp on narrow screens.
        val horizontal = max(dp(24), (width - dp(540)) / 2)
        body.setPadding(horizontal, dp(32), horizontal, dp(32))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun dp(value: Int): Int = LumeMenuChrome.dp(context, value)
}
