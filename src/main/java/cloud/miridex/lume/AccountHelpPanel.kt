/*
 * Builds three pages in one scrolling column: the account's rights and actions, the list of help
 * guides, and a single guide with its steps. Each page is rebuilt from scratch in body, and a
 * revision counter makes buttons of a replaced page inert. Every outside effect goes through
 * onAction or onClose, while updateAccess only stores rights and redraws the account page when
 * that page is current or the panel is hidden. suggestedSettingsSection follows the page shown, so
 * a caller can open settings at the topic of the last guide.
 */
package cloud.miridex.lume

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/**
 * Compte et aide : les droits du compte avec ses actions (actualiser, déconnexion…) et les guides
 * d'aide (HelpGuide), chacun avec son action. Les actions passent par onAction ; le panneau ne
 * s'affiche ni ne se masque lui-même.
 */
internal class AccountHelpPanel(context: Context) : LumeMenuPanel(context) {
    var onClose: () -> Unit = {}
    /**
     * Receives every account and guide action; guide buttons pass their own HelpGuide.action here.
     */
    var onAction: (AccountAction) -> Unit = {}
    /** Section des réglages liée au dernier guide ouvert ; OVERVIEW hors guide. */
    var suggestedSettingsSection: SettingsSection = SettingsSection.OVERVIEW
        private set

    private enum class Page { ACCOUNT, HELP, GUIDE }

    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var page = Page.ACCOUNT
    /**
     * Set by openHelp; false hides the "Retour au compte" button on the guide list.
     */
    private var canGoBack = true
    /** Last known rights; a failed refresh keeps them but marks them unconfirmed. */
    private var capabilities: AccountCapabilities? = null
    /**
     * True only after the latest updateAccess brought non-null rights; drives the unconfirmed note
     * and the message colour.
     */
    private var confirmed = false
    private var relaySupported = false
    private var accessMessage = ""
    /**
     * Increased by begin for each page built; clicks compare their captured value against it
     * through guard.
     */
    private var revision = 0L

    init {
        background = LumeMenuChrome.panelBackground()
        isFillViewport = true
        addView(body)
    }

    /**
     * Droits du compte : null garde les derniers droits connus, affichés comme non confirmés.
     * La page compte est affichée, sauf si le panneau visible montre un guide : l'état est alors
     * gardé pour le retour au compte.
     */
    fun updateAccess(capabilities: AccountCapabilities?, relaySupported: Boolean, message: String) {
        if (capabilities != null) this.capabilities = capabilities
        // A null update keeps the stored rights but still marks them unconfirmed, so a failed
        // refresh after a success shows the old rights with a warning.
        confirmed = capabilities != null
        this.relaySupported = relaySupported
        accessMessage = message
        // While the panel is visible on the help list or a guide, the page is left as is; the new
        // state shows on the next showAccount.
        if (page == Page.ACCOUNT || visibility != VISIBLE) showAccount()
    }

    /** Guides d'aide : la liste, ou directement un guide. canGoBack propose le retour au compte. */
    fun openHelp(guide: HelpGuide? = null, canGoBack: Boolean = true) {
        this.canGoBack = canGoBack
        if (guide == null) showGuides() else showGuide(guide)
    }

    private fun showAccount() {
        page = Page.ACCOUNT
        suggestedSettingsSection = SettingsSection.OVERVIEW
        val add = begin("Compte et aide", "Tes droits, tes actions et les guides")
        val rights = capabilities
        section("Droits du compte")
        if (rights == null) {
            note("Droits pas encore vérifiés. Actualise pour les consulter.")
        } else {
            // Shown when stored rights are reused after an update without rights.
            if (!confirmed) note("Derniers droits connus, pas confirmés.")
            right("Jeux", rights.gamer)
            right("Lanceurs de jeux", rights.gameLaunchers)
            right("Écrans virtuels", rights.virtualDisplays)
            right("Réveil à distance", rights.wolAvailable)
            right("Élévation à distance", rights.remoteElevationAvailable)
            right("Lume Friends · rejoindre un hôte", rights.friendsGuest)
            right("Lume Friends · partager un PC", rights.friendsHost)
            right("Lume Friends · prêt", rights.friendsLoan)
            right("Lume Friends · plusieurs invités", rights.friendsMulti)
            right("Lume Pro", rights.pro)
            // The two Pro detail rows appear only for Pro accounts.
            if (rights.pro) {
                right("Pro · double authentification", rights.proTotpEnrolled,
                    if (rights.proTotpEnrolled) "Activée" else if (rights.proTotpAvailable) "Disponible" else "Non incluse")
                right("Pro · révocation du presse-papiers", rights.proClipboardRevokeAvailable)
            }
        }
        // The relay row is drawn even when no rights are known yet.
        right("Relais", relaySupported, if (relaySupported) "Disponible" else "À vérifier séparément")
        if (accessMessage.isNotBlank()) body.addView(LumeMenuChrome.subtitle(context, accessMessage).apply {
            // Amber goes with confirmed rights; a message beside unconfirmed or missing rights is
            // shown in the danger colour.
            setTextColor(if (confirmed) LumeMenuChrome.amberSoft else LumeMenuChrome.danger)
            setPadding(0, dp(12), 0, dp(4))
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        })
        section("Actions")
        // The only primary button on this page, handed to restoreFocus as its focus candidate.
        val refresh = add("Actualiser mes droits", true, false) { onAction(AccountAction.REFRESH_ACCESS) }
        add("Aide et guides", false, false) { openHelp(canGoBack = true) }
        add("Ajouter un PC", false, false) { onAction(AccountAction.PAIR) }
        add("Lume Friends", false, false) { onAction(AccountAction.FRIENDS) }
        // Hidden both when rights are unknown and when the account is not Pro.
        if (rights?.pro == true) add("Lume Pro", false, false) { onAction(AccountAction.PRO) }
        add("Réglages", false, false) { onAction(AccountAction.SETTINGS) }
        add("Diagnostics", false, false) { onAction(AccountAction.DIAGNOSTICS) }
        add("Mise à jour", false, false) { onAction(AccountAction.UPDATE) }
        add("Se déconnecter", false, true) { onAction(AccountAction.LOGOUT) }
        add("Fermer", false, false) { onClose() }
        LumeMenuChrome.restoreFocus(this, body, refresh)
    }

    private fun showGuides() {
        page = Page.HELP
        suggestedSettingsSection = SettingsSection.OVERVIEW
        val add = begin("Aide et guides", "Choisis ce qui t’arrive")
        // Guide rows are not made by begin's builder, so they capture the revision themselves and
        // go through guard.
        val current = revision
        var first: View? = null
        HelpGuide.entries.forEach { entry ->
            val view = LumeMenuChrome.destination(this, entry.title, glyph(entry)) { guard(current) { showGuide(entry) } }
            body.addView(view, itemParams())
            // The first guide row becomes the focus candidate; with no guides it stays null.
            if (first == null) first = view
        }
        if (canGoBack) add("Retour au compte", false, false) { showAccount() }
        add("Fermer", false, false) { onClose() }
        LumeMenuChrome.restoreFocus(this, body, first)
    }

    private fun showGuide(entry: HelpGuide) {
        page = Page.GUIDE
        // For example, IMAGE suggests QUALITY, while FIRST, PC and NETWORK fall back to OVERVIEW.
        suggestedSettingsSection = when (entry) {
            HelpGuide.IMAGE -> SettingsSection.QUALITY
            HelpGuide.AUDIO -> SettingsSection.AUDIO
            HelpGuide.INPUT -> SettingsSection.INPUT
            HelpGuide.DISPLAY -> SettingsSection.DISPLAY
            else -> SettingsSection.OVERVIEW
        }
        // The subtitle counts the steps, for example "Guide en 4 étapes" for four steps.
        val add = begin(entry.title, "Guide en ${entry.steps.size} étapes")
        entry.steps.forEachIndexed { index, step ->
            body.addView(TextView(context).apply {
                // Steps are numbered from 1 for display, though the list index starts at 0.
                text = "${index + 1}. $step"
                textSize = 15f
                setTextColor(LumeMenuChrome.title)
                setLineSpacing(dp(2).toFloat(), 1f)
                background = LumeMenuChrome.card(context, muted = true)
                setPadding(dp(16), dp(14), dp(16), dp(14))
            }, itemParams())
        }
        val action = add(entry.actionLabel, true, false) { onAction(entry.action) }
        add("Tous les guides", false, false) { showGuides() }
        add("Fermer", false, false) { onClose() }
        LumeMenuChrome.restoreFocus(this, body, action)
    }

    /**
     * Clears the body for a new page and returns its button builder; buttons of an earlier page
     * do nothing, even if their click is already queued.
     */
    private fun begin(title: String, subtitle: String): (String, Boolean, Boolean, () -> Unit) -> View {
        // The increment comes before the old views are removed. A page built at revision 4 is
        // replaced at 5, so a click of its button already queued still carries 4 and is dropped by
        // guard.
        val current = ++revision
        body.removeAllViews()
        // Each new page starts scrolled to the top rather than at the previous page's offset.
        scrollTo(0, 0)
        body.addView(LumeMenuChrome.header(context, title, subtitle))
        return { label, primary, destructive, callback ->
            LumeMenuChrome.button(this, label, primary, destructive) { guard(current, callback) }
                .also { body.addView(it, itemParams()) }
        }
    }

    /**
     * Runs the callback only if no page has been built since current was captured.
     */
    private fun guard(current: Long, callback: () -> Unit) {
        if (current == revision) callback()
    }

    private fun section(label: String) {
        body.addView(TextView(context).apply {
            text = label
            textSize = 12f
            letterSpacing = 0.08f
            setTextColor(LumeMenuChrome.tertiary)
            setPadding(0, dp(16), 0, dp(8))
        })
    }

    private fun note(value: String) {
        body.addView(LumeMenuChrome.subtitle(context, value).apply { setPadding(0, 0, 0, dp(8)) })
    }

    /**
     * Without an explicit state, the right column reads "Inclus" or "Non inclus" from granted.
     */
    private fun right(label: String, granted: Boolean, state: String = if (granted) "Inclus" else "Non inclus") {
        body.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(4), 0, dp(4))
            addView(TextView(context).apply {
                text = label
                textSize = 14f
                setTextColor(LumeMenuChrome.title)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                text = state
                textSize = 14f
                setTextColor(if (granted) LumeMenuChrome.amberSoft else LumeMenuChrome.secondary)
            })
        })
    }

    /**
     * Exhaustive without else, so a new HelpGuide entry fails to compile until it gets a glyph.
     */
    private fun glyph(entry: HelpGuide): MenuGlyph.Kind = when (entry) {
        HelpGuide.FIRST, HelpGuide.PC -> MenuGlyph.Kind.HELP
        HelpGuide.IMAGE -> MenuGlyph.Kind.QUALITY
        HelpGuide.AUDIO -> MenuGlyph.Kind.AUDIO
        HelpGuide.INPUT -> MenuGlyph.Kind.INPUT
        HelpGuide.DISPLAY -> MenuGlyph.Kind.DISPLAY
        HelpGuide.NETWORK -> MenuGlyph.Kind.STATS
    }

    /**
     * A new LayoutParams on each call, since one instance cannot be shared between added views.
     */
    private fun itemParams() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = dp(12) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Same centred column as the other panels: 600dp at most, 20dp on narrow screens.
        val horizontal = max(dp(20), (width - dp(600)) / 2)
        body.setPadding(horizontal, dp(32), horizontal, dp(32))
        // Padding is set before super.onMeasure so that this measure pass already uses it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * All sizes in this class are in dp and converted to pixels through LumeMenuChrome.
     */
    private fun dp(value: Int): Int = LumeMenuChrome.dp(context, value)
}
