package cloud.miridex.lume

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Les fenêtres ouvertes sur le PC, lues auprès de Helio, avec les commandes de fenêtre. */
internal class RunningAppsPanel(context: Context) : LumeMenuPanel(context) {
    var onBack: (() -> Unit)? = null
    var onRefresh: (() -> Unit)? = null
    var onFocusApp: ((RunningApp) -> Unit)? = null
    var onCloseApp: ((RunningApp) -> Unit)? = null
    var onOpenDesktop: (() -> Unit)? = null

    private val colonne = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(24))
    }
    // Null until the first afficher(), so "no window" is never claimed before Helio answered.
    private var apps: List<RunningApp>? = null
    private var failure: String? = null
    private var controlAllowed = false

    init {
        background = ShellVisuals.surface(context)
        clipToOutline = true
        addView(colonne)
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        render()
    }

    /** Replaces the list with Helio's latest answer and clears any earlier read error. */
    fun afficher(fenetres: List<RunningApp>) {
        apps = fenetres
        failure = null
        render()
    }

    /** Keeps the windows already shown, marked by the message as no longer refreshed. */
    fun erreur(message: String) {
        failure = message
        render()
    }

    /**
     * Window commands (front, close, desktop) are only offered while the route allows them;
     * reading the list stays available. Redraws only when the value changes, so a periodic refresh
     * does not move the focus.
     */
    fun setControlAllowed(allowed: Boolean) {
        if (allowed == controlAllowed) return
        controlAllowed = allowed
        render()
    }

    private fun render() {
        colonne.removeAllViews()
        colonne.addView(LumeMenuChrome.header(context, "Programmes en cours", "Les fenêtres ouvertes sur ton PC, selon Helio.", LumeMenuIcon.Kind.STACK))
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(
            LumeMenuChrome.button(this, "Retour") { onBack?.invoke() },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) },
        )
        row.addView(
            LumeMenuChrome.button(this, "Actualiser") { onRefresh?.invoke() },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        colonne.addView(row, pleineLargeur().apply { bottomMargin = dp(8) })
        if (controlAllowed) {
            colonne.addView(LumeMenuChrome.button(this, "Ouvrir le bureau") { onOpenDesktop?.invoke() }, pleineLargeur().apply {
                bottomMargin = dp(12)
            })
        } else {
            colonne.addView(note("Commandes de fenêtre indisponibles : tu n’as pas le contrôle de ce PC. Tu peux seulement consulter la liste."))
        }
        failure?.let { colonne.addView(note(it).apply { setTextColor(LumeMenuChrome.danger) }) }
        val list = apps
        when {
            list == null -> colonne.addView(note("Lecture des fenêtres en cours…"))
            list.isEmpty() -> colonne.addView(note("Aucune fenêtre ouverte signalée par Helio."))
            else -> list.forEach { colonne.addView(carte(it), pleineLargeur().apply { bottomMargin = dp(10) }) }
        }
        donnerLeFocus()
    }

    private fun carte(app: RunningApp): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = LumeMenuChrome.card(context, muted = app.minimized)
        addView(TextView(context).apply {
            text = app.displayTitle
            textSize = 16f
            setTextColor(LumeMenuChrome.title)
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 2
        })
        addView(LumeMenuChrome.subtitle(context, buildString {
            append(app.processName)
            if (app.minimized) append(" · réduite")
        }).apply { setPadding(0, dp(4), 0, dp(6)) })
        // Commands are left out rather than disabled, so the focus never lands on a dead button.
        if (controlAllowed) {
            val actions = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            actions.addView(
                LumeMenuChrome.button(this@RunningAppsPanel, "Mettre au premier plan") { onFocusApp?.invoke(app) }.also {
                    // Keyed by window so a refreshed list gives the focus back to the same window.
                    LumeMenuChrome.focusIdentity(it, "front:${app.hwnd}")
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) },
            )
            actions.addView(
                LumeMenuChrome.button(this@RunningAppsPanel, "Fermer…", destructive = true) { onCloseApp?.invoke(app) }.also {
                    LumeMenuChrome.focusIdentity(it, "close:${app.hwnd}")
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(actions, pleineLargeur())
        }
    }

    private fun note(text: String): TextView = LumeMenuChrome.subtitle(context, text).apply {
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        setPadding(0, dp(6), 0, dp(10))
    }

    private fun donnerLeFocus() {
        LumeMenuChrome.restoreFocus(this, colonne)
    }

    private fun pleineLargeur() =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    private fun dp(value: Int) = LumeMenuChrome.dp(context, value)
}
