/*
 * Builds the lab's scrolling menu as a vertical column that is wiped and rebuilt on each call.
 * `render` lists the lab entries from a `LabContext`, and `confirm` swaps in a two-button prompt.
 * Both calls bump a shared generation counter, and every click handler and posted focus step
 * checks its captured token against it. That way, buttons left over from an earlier build, or
 * clicks while the panel is hidden, do nothing.
 */
package cloud.miridex.lume

import android.content.Context
import android.os.Build
import android.widget.LinearLayout

/** Lab landing menu; each button reports its id through [action]. */
internal class LabHomePanel(context: Context) : LumeMenuPanel(context) {
    /**
     * Receives the tag id of the pressed entry, such as "fps" or "stop". The default ignores it,
     * so the owner must assign it.
     */
    var action: (String) -> Unit = {}
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(LumeMenuChrome.dp(context, 24), LumeMenuChrome.dp(context, 24),
            LumeMenuChrome.dp(context, 24), LumeMenuChrome.dp(context, 24))
    }
    /**
     * Incremented by every `confirm` and `render`; only handlers whose captured token equals the
     * current value may act.
     */
    private var generation = 0L

    init {
        background = LumeMenuChrome.panelBackground(); addView(column); isFillViewport = true
    }

    fun confirm(title: String, details: String, accept: () -> Unit, decline: () -> Unit) {
        // Example: a `render` leaves generation at 3, and this call makes it 4. A queued click
        // from the old menu then sees 3 ≠ 4 and is dropped.
        val token = ++generation
        column.removeAllViews(); scrollTo(0, 0)
        column.addView(LumeMenuChrome.header(context, title, "Avant de modifier ta session",
            LumeMenuIcon.Kind.SETTINGS))
        column.addView(LumeMenuChrome.subtitle(context, details))
        // Kept in a variable so the posted step below can focus it, making cancellation the
        // default choice.
        val keep = LumeMenuChrome.button(this, "Conserver la session · annuler") {
            if (token == generation && visibility == VISIBLE) decline()
        }
        column.addView(keep)
        column.addView(LumeMenuChrome.button(this, "J’accepte · lancer le test") {
            if (token == generation && visibility == VISIBLE) accept()
        })
        // Posted so focus is requested after the new children are attached; skipped if another
        // rebuild has happened since.
        post { if (token == generation) keep.requestFocus() }
    }

    fun render(state: LabContext) {
        val token = ++generation
        // Focused tag and scroll offset are read before `removeAllViews` discards the views, so
        // they can be restored afterwards.
        val focusedTag = findFocus()?.tag
        val scroll = scrollY
        column.removeAllViews()
        column.addView(LumeMenuChrome.header(context, "Labo et diagnostics",
            "Comprendre avant de modifier", LumeMenuIcon.Kind.SETTINGS))
        val device = "${Build.MANUFACTURER} ${Build.MODEL}"
        val host = state.host?.let { "PC : $it" } ?: "Aucun PC sélectionné · tests locaux disponibles"
        column.addView(LumeMenuChrome.subtitle(context,
            "Récepteur : $device\n$host${if (state.connected) "\nSession active : la vidéo continue derrière les menus." else "\nAucune session active confirmée."}"))
        // Disabled entries are still added, but dimmed to 0.45 alpha, and their click handler also
        // checks `enabled` before calling `action`.
        fun item(id: String, text: String, enabled: Boolean = true) {
            val view = LumeMenuChrome.button(this, text) { if (enabled && token == generation && visibility == VISIBLE) action(id) }
            // The tag is the id the posted focus-restore step looks up.
            view.tag = id
            view.isEnabled = enabled
            view.alpha = if (enabled) 1f else 0.45f
            column.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = LumeMenuChrome.dp(context, 10) })
        }
        item("back", "Retour")
        item("controller", "Manette · essai local, sans PC")
        // Needs a host and no running test.
        item("connection", "Connexion · vérifier les accès", enabled = state.host != null && !state.busy)
        item("stats", "Voir les statistiques de la session", enabled = state.connected)
        column.addView(LumeMenuChrome.subtitle(context,
            "Tests avec modification temporaire : une confirmation précède le lancement. Ils ne qualifient pas seuls le GPU. Les choix persistants restent séparés."))
        // Each test entry needs `canTest` and no running test. The "stop" entry exists only while
        // `busy`, so at most one of these paths is usable.
        item("fps", "Cadence · 60 / 30 i/s · 2 min 30", enabled = state.canTest && !state.busy)
        item("mf", "Media Foundation · Bastien 7 · 10 min", enabled = state.canTest && !state.busy)
        item("pacer", "Endurance relais · pacer B/A/B · 3 h", enabled = state.canTest && !state.busy)
        if (state.busy) item("stop", "Arrêter le test en cours")
        item("report", "Préparer un rapport")
        item("saved", "Mes rapports conservés")
        item("advanced", "Outils et réglages expérimentaux")
        post {
            if (token != generation) return@post
            // Retour is used when nothing had focus or when the focused tag no longer exists (for
            // example stop after the test ends).
            val target = focusedTag ?: "back"
            val views = (0 until column.childCount).map { column.getChildAt(it) }
            (views.firstOrNull { it.tag == target } ?: views.firstOrNull { it.tag == "back" })?.requestFocus()
            // Set after `requestFocus`, so the offset saved before the rebuild is the final scroll
            // position.
            scrollTo(0, scroll)
        }
    }
}
