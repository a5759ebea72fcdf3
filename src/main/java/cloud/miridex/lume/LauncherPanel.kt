/*
 * Builds a scrollable session menu that switches between a main menu and a catalog of launch
 * targets, with `catalogOpen` recording which of the two is shown. `afficher` caches the targets
 * and the resumable app, then redraws whichever mode is current. `showMenu` and `renderCatalog`
 * both empty `colonne` and rebuild it from scratch, reading the public labels, flags and callbacks
 * at that moment. Changes to those fields therefore appear only after the next render. Every user
 * action leaves through a nullable callback, so a button whose callback is null does nothing.
 */
package cloud.miridex.lume

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

internal class LauncherPanel(context: Context) : LumeMenuPanel(context) {
    /**
     * Receives the target's id first and its name second, and only from cards built by
     * `carteCible`.
     */
    var onLaunch: ((String, String) -> Unit)? = null
    var onDesktop: (() -> Unit)? = null
    var onReglages: (() -> Unit)? = null
    var onRunning: (() -> Unit)? = null
    var onBrowse: (() -> Unit)? = null
    var onStats: (() -> Unit)? = null
    var onHelp: (() -> Unit)? = null
    var onParticipants: (() -> Unit)? = null
    var onResumeApp: ((RunningApp) -> Unit)? = null
    var onVirtual: (() -> Unit)? = null
    var onSection: ((SettingsSection) -> Unit)? = null
    /**
     * When non-null, `showMenu` shows this note followed by a button that fires `onVirtual`; when
     * null, neither appears.
     */
    var virtualOperationNote: String? = null
    var onReceiverRoleAction: (() -> Unit)? = null
    /**
     * A non-null label adds the role action button in both the menu and the catalog, each wired to
     * `onReceiverRoleAction`.
     */
    var receiverRoleActionLabel: String? = null
    var onDisconnect: (() -> Unit)? = null
    /**
     * Only `showMenu` reads this flag, to decide whether the "Accueil sans déconnecter" button is
     * added.
     */
    var canBrowse: Boolean = false
    var sessionSummary: String = "Session distante"
        set(value) {
            field = value
        }
    var effectiveRole: String = "Droits en cours de vérification"
        set(value) {
            field = value
        }

    /**
     * Holds every rendered row. Each render removes all children and sets new padding, so this
     * padding applies only until the first render.
     */
    private val colonne = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(28), dp(22), dp(28))
    }
    /**
     * Holds the last input to `afficher`, so the "Jeux et applications" entry can open the catalog
     * without fresh data.
     */
    private var catalog: List<LaunchTarget> = emptyList()
    private var resumable: RunningApp? = null
    /**
     * Set to true only by the menu's catalog entry and reset by `showMenu`. Both `afficher` and
     * `back` branch on it.
     */
    private var catalogOpen = false

    init {
        background = ShellVisuals.surface(context)
        clipToOutline = true
        addView(colonne)
        isFillViewport = true
        isVerticalScrollBarEnabled = false
    }

    fun afficher(cibles: List<LaunchTarget>, reprenable: RunningApp? = null) {
        catalog = cibles
        resumable = reprenable
        // Refreshes the mode already on screen, so new data never pulls the user out of the
        // catalog or into it.
        if (catalogOpen) renderCatalog(cibles, reprenable) else showMenu()
    }

    fun showMenu() {
        LumeMenuChrome.forgetFocus(this)
        catalogOpen = false
        colonne.removeAllViews()
        colonne.setPadding(dp(20), dp(16), dp(20), dp(20))
        // Decorative indigo bar, 36×4 dp and centred, marked not important for accessibility so
        // screen readers skip it.
        colonne.addView(View(context).apply {
            background = GradientDrawable().apply {
                setColor(LumeMenuChrome.indigo)
                cornerRadius = dp(3).toFloat()
            }
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(36), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(20)
        })
        colonne.addView(LumeMenuChrome.header(context, "Ta session", sessionSummary))
        colonne.addView(LumeMenuChrome.subtitle(context, effectiveRole).apply {
            setTextColor(LumeMenuChrome.tertiary)
            background = ShellVisuals.surface(context, selected = true)
            setPadding(dp(12), dp(7), dp(12), dp(7))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        virtualOperationNote?.let { note ->
            colonne.addView(LumeMenuChrome.subtitle(context, note))
            colonne.addView(LumeMenuChrome.button(this, "Vérifier l’écran virtuel") { onVirtual?.invoke() }, dockRow())
        }

        colonne.addView(LumeMenuChrome.button(this, "Reprendre", primary = true) {
            onDesktop?.invoke()
        }, pleineLargeur(LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
            bottomMargin = dp(12)
        })

        // The four settings sections appear in this fixed order, and each row passes its own
        // section to `onSection`.
        listOf(
            SettingsSection.QUALITY to MenuGlyph.Kind.QUALITY,
            SettingsSection.INPUT to MenuGlyph.Kind.INPUT,
            SettingsSection.DISPLAY to MenuGlyph.Kind.DISPLAY,
            SettingsSection.AUDIO to MenuGlyph.Kind.AUDIO,
        ).forEach { (section, glyph) ->
            colonne.addView(LumeMenuChrome.destination(this, section.label, glyph) { onSection?.invoke(section) }, dockRow())
        }
        receiverRoleActionLabel?.let { label ->
            colonne.addView(LumeMenuChrome.button(this, label) { onReceiverRoleAction?.invoke() }, pleineLargeur(LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        section("Autour de la session")
        colonne.addView(LumeMenuChrome.destination(this, "Participants et accès", MenuGlyph.Kind.PEOPLE) {
            onParticipants?.invoke()
        }, dockRow())
        colonne.addView(LumeMenuChrome.destination(this, "Jeux et applications", MenuGlyph.Kind.APPS) {
            // The flag is set before rendering so that later `afficher` calls refresh the catalog
            // instead of reverting to the menu.
            catalogOpen = true
            renderCatalog(catalog, resumable)
        }, dockRow())
        colonne.addView(LumeMenuChrome.destination(this, "Programmes en cours", MenuGlyph.Kind.APPS) {
            onRunning?.invoke()
        }, dockRow())
        colonne.addView(LumeMenuChrome.destination(this, "Statistiques", MenuGlyph.Kind.STATS) { onStats?.invoke() }, dockRow())
        colonne.addView(LumeMenuChrome.destination(this, "Aide et diagnostics", MenuGlyph.Kind.HELP) { onHelp?.invoke() }, dockRow())

        section("Quitter")
        if (canBrowse) colonne.addView(LumeMenuChrome.button(this, "Accueil sans déconnecter") { onBrowse?.invoke() }, dockRow())
        colonne.addView(LumeMenuChrome.destination(this, "Se déconnecter…", MenuGlyph.Kind.EXIT, destructive = true) {
            onDisconnect?.invoke()
        }, pleineLargeur(LinearLayout.LayoutParams.WRAP_CONTENT))

        // Resets the scroll after the rebuild so the new menu starts at its header rather than at
        // the old offset.
        scrollTo(0, 0)
        donnerLeFocus()
    }

    /**
     * In menu mode this returns false so the caller can handle back itself. In the catalog it
     * rebuilds the menu and returns true to mark the event consumed.
     */
    fun back(): Boolean {
        if (!catalogOpen) return false
        showMenu()
        return true
    }

    private fun dockRow() = pleineLargeur(LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        bottomMargin = dp(8)
    }

    private fun renderCatalog(cibles: List<LaunchTarget>, reprenable: RunningApp?) {
        colonne.removeAllViews()
        colonne.addView(LumeMenuChrome.button(this, "Retour au menu") { showMenu() }, pleineLargeur(LinearLayout.LayoutParams.WRAP_CONTENT))
        // Orientation is read on each render. It picks the top padding (12 vs 28 dp), the header
        // subtitle (controller hints vs tagline) and the card sizes.
        val landscape = LumeMenuChrome.landscape(context)
        colonne.setPadding(dp(18), dp(if (landscape) 12 else 28), dp(18), dp(20))
        colonne.addView(LumeMenuChrome.header(
            context,
            "Jeux et session",
            if (landscape) "Croix / stick : naviguer    A : ouvrir    B : retour" else "Ton PC, prêt à jouer.",
        ).apply {
            setPadding(0, 0, 0, dp(4))
        })
        // Both buttons have width 0 and weight 1, so they split the row evenly, with an 8 dp gap
        // from the first button's end margin.
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(
            LumeMenuChrome.button(this, "Reprendre la session", primary = true) { onDesktop?.invoke() },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) },
        )
        row.addView(
            LumeMenuChrome.button(this, "Réglages") { onReglages?.invoke() },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        colonne.addView(row, pleineLargeur(LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
            bottomMargin = dp(12)
        })
        // The resume card appears only when there is an app to bring forward.
        if (reprenable != null) colonne.addView(reprendre(reprenable), pleineLargeur(LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(16) })
        ajouterCatalogue(cibles)
        section("Accès rapide")
        val quickActions = LumeMenuChrome.grid(context)
        LumeMenuChrome.addGridChild(quickActions, carteAction("Voir le bureau", LumeMenuIcon.Kind.DESKTOP) { onDesktop?.invoke() }, minHeightDp = 90)
        LumeMenuChrome.addGridChild(quickActions, carteAction("Programmes en cours", LumeMenuIcon.Kind.STACK) { onRunning?.invoke() }, minHeightDp = 90)
        LumeMenuChrome.addGridChild(quickActions, carteAction("Écran virtuel", LumeMenuIcon.Kind.DISPLAY) { onVirtual?.invoke() }, minHeightDp = 90)
        colonne.addView(quickActions, pleineLargeur(LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(18) })
        receiverRoleActionLabel?.let { label ->
            colonne.addView(LumeMenuChrome.button(this, label) { onReceiverRoleAction?.invoke() }, pleineLargeur(LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10)
            })
        }
        donnerLeFocus()
    }

    /**
     * An empty list shows the placeholder card and returns early, so no grid is built.
     */
    private fun ajouterCatalogue(cibles: List<LaunchTarget>) {
        section("Jeux et applications")
        if (cibles.isEmpty()) {
            colonne.addView(etatVide(), pleineLargeur(LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(18)
            })
            return
        }
        val catalog = LumeMenuChrome.grid(context)
        cibles.forEach { cible ->
            LumeMenuChrome.addGridChild(catalog, carteCible(cible), if (LumeMenuChrome.landscape(context)) 120 else 164)
        }
        colonne.addView(catalog, pleineLargeur(LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(20)
        })
    }

    /**
     * Card that passes `app` to `onResumeApp` when clicked. It is registered as focusable with the
     * amber accent, unlike the other cards.
     */
    private fun reprendre(app: RunningApp): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(20), dp(16), dp(20), dp(16))
        background = LumeMenuChrome.card(context, active = true)
        addView(LumeMenuIcon(context, LumeMenuIcon.Kind.PLAY), LinearLayout.LayoutParams(dp(46), dp(46)).apply { marginEnd = dp(16) })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = "Mettre devant ${app.displayTitle}"
                textSize = 19f
                setTextColor(LumeMenuChrome.title)
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 1
            })
            addView(LumeMenuChrome.subtitle(context, "Retour direct à ta partie en cours"))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        setOnClickListener { onResumeApp?.invoke(app) }
        LumeMenuChrome.focusable(this@LauncherPanel, this, LumeMenuChrome.amber)
    }

    /**
     * Action cards are always highlighted and have an empty detail, so they have no detail line
     * and are always clickable.
     */
    private fun carteAction(titre: String, icone: LumeMenuIcon.Kind, action: () -> Unit): View =
        carte(titre, "", icone, highlighted = true, action = action)

    /**
     * An uninstalled target gets a fixed detail text and is not highlighted, so it is dimmed and
     * has no click listener. `onLaunch` therefore fires only for installed targets.
     */
    private fun carteCible(cible: LaunchTarget): View =
        carte(
            titre = cible.name,
            detail = if (cible.installed) cible.description else "Non installé sur le PC",
            icone = iconePour("${cible.id} ${cible.name}"),
            highlighted = cible.installed,
            artwork = cible,
        ) { onLaunch?.invoke(cible.id, cible.name) }

    private fun carte(
        titre: String,
        detail: String,
        icone: LumeMenuIcon.Kind,
        highlighted: Boolean,
        artwork: LaunchTarget? = null,
        action: () -> Unit,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.START
        val landscape = LumeMenuChrome.landscape(context)
        setPadding(dp(18), dp(if (landscape) 14 else 20), dp(18), dp(if (landscape) 14 else 18))
        background = LumeMenuChrome.card(context, muted = !highlighted)
        // Non-highlighted cards are drawn at 65% opacity on top of the muted background.
        alpha = if (highlighted) 1f else 0.65f
        // The artwork view is used when a target is given; otherwise the plain icon is used.
        val illustration = artwork?.let { LauncherArtwork.view(context, it) } ?: LumeMenuIcon(context, icone)
        // An icon is a 30 dp square in landscape and 46 dp in portrait. Artwork fills the width at
        // 78 or 108 dp tall.
        addView(illustration, LinearLayout.LayoutParams(
            if (artwork == null) dp(if (landscape) 30 else 46) else LinearLayout.LayoutParams.MATCH_PARENT,
            dp(if (artwork == null) if (landscape) 30 else 46 else if (landscape) 78 else 108),
        ).apply {
            bottomMargin = dp(if (landscape) 6 else 11)
        })
        addView(TextView(context).apply {
            text = titre
            textSize = 16f
            setTextColor(LumeMenuChrome.title)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.START
            maxLines = 2
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // A blank detail adds no second line; every action card takes this path.
        if (detail.isNotBlank()) {
            addView(TextView(context).apply {
                text = detail
                textSize = 12.5f
                setTextColor(LumeMenuChrome.secondary)
                gravity = Gravity.START
                maxLines = 2
                setPadding(0, dp(5), 0, 0)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // Enabling, the click listener and focus registration all depend on `highlighted`, so a
        // dimmed card cannot be activated.
        isEnabled = highlighted
        if (highlighted) {
            setOnClickListener { action() }
            LumeMenuChrome.focusable(this@LauncherPanel, this)
        }
    }

    private fun etatVide(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(22), dp(28), dp(22), dp(28))
        background = LumeMenuChrome.card(context, muted = true)
        addView(TextView(context).apply {
            text = "Catalogue indisponible"
            textSize = 18f
            setTextColor(LumeMenuChrome.title)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
        })
        addView(LumeMenuChrome.subtitle(context, "Tu peux quand même voir le bureau ou retrouver un programme ouvert.").apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, 0)
        })
    }

    private fun section(label: String) {
        colonne.addView(TextView(context).apply {
            // `Locale.ROOT` keeps the uppercase result the same whatever the device locale; a
            // Turkish locale, for example, would otherwise change how "i" is uppercased.
            text = label.uppercase(Locale.ROOT)
            textSize = 12f
            letterSpacing = 0.08f
            setTextColor(LumeMenuChrome.secondary)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(6), dp(5), 0, dp(6))
        })
    }

    /**
     * The whole string must match one of these keys exactly; any other value, including an empty
     * one, gives GAMEPAD.
     */
    private fun iconePour(material: String): LumeMenuIcon.Kind = when (material) {
        "desktop_windows", "computer", "monitor" -> LumeMenuIcon.Kind.DESKTOP
        "display_settings" -> LumeMenuIcon.Kind.DISPLAY
        "library_books", "view_module", "apps" -> LumeMenuIcon.Kind.STACK
        else -> LumeMenuIcon.Kind.GAMEPAD
    }

    /**
     * Both render paths call this as their last step, after `colonne` is fully rebuilt.
     */
    fun donnerLeFocus() {
        LumeMenuChrome.restoreFocus(this, colonne)
    }

    /**
     * Searches depth-first for the first focusable `TextView` whose text equals `label` exactly.
     * Returns true only when such a view is found and `requestFocus` accepts it.
     */
    fun focusAction(label: String): Boolean {
        // Children are searched in layout order, so when two views share a label the one added
        // first wins.
        fun find(vue: View): View? = when (vue) {
            is TextView -> vue.takeIf { it.text?.toString() == label && it.isFocusable }
            is ViewGroup -> (0 until vue.childCount).firstNotNullOfOrNull { find(vue.getChildAt(it)) }
            else -> null
        }
        return find(colonne)?.requestFocus() == true
    }

    private fun trouverFocusable(vue: View): View? {
        if (vue.isFocusable) return vue
        if (vue is ViewGroup) {
            repeat(vue.childCount) {
                trouverFocusable(vue.getChildAt(it))?.let { v -> return v }
            }
        }
        return null
    }

    private fun pleineLargeur(hauteur: Int) =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hauteur)

    /**
     * All sizes in this panel pass through `LumeMenuChrome.dp` with the panel's context.
     */
    private fun dp(value: Int) = LumeMenuChrome.dp(context, value)
}
