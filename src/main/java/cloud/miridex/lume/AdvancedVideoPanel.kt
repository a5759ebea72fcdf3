/*
 * Builds a panel where the user picks per-session caps on stream width, frame rate and bitrate,
 * keeping an editable draft beside the last applied mode. The host calls open to seed state, then
 * pending, completed or failed as a request moves along; each of these updates fields and then
 * rebuilds the whole view tree through render. Every button closure captures the generation number
 * from its render and does nothing once generation has moved on. clear hides and empties the panel
 * and bumps generation without rendering again.
 */
package cloud.miridex.lume

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

internal class AdvancedVideoPanel(context: Context) : LumeMenuPanel(context) {
    var onBack: (() -> Unit)? = null

    private val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(24), dp(22), dp(24))
    }
    /**
     * draft collects the user's picks and applied is the last accepted mode; dirty compares the
     * two, and only a difference enables the apply button.
     */
    private var draft = AdvancedVideoMode()
    private var applied = AdvancedVideoMode()
    private var limits = AdvancedVideoLimits(null, null, false)
    private var host = "Ce PC"
    private var obtained = "Non disponible"
    private var message: String? = null
    private var busy = false
    private var launchRequest = false
    var onApply: ((AdvancedVideoMode) -> Unit)? = null
    var onAuto: (() -> Unit)? = null

    // Bumped on every render/clear so clicks from stale views are ignored.
    private var generation = 0L

    init {
        isFillViewport = true
        background = LumeMenuChrome.panelBackground()
        addView(body)
    }

    /**
     * open, completed and clear all set draft equal to applied, so dirty is false right after each
     * of them until a choice is clicked.
     */
    val dirty: Boolean get() = draft != applied

    fun open(
        name: String,
        current: AdvancedVideoMode?,
        bounds: AdvancedVideoLimits,
        measured: String,
        launchRequest: Boolean = false,
    ) {
        this.launchRequest = launchRequest
        host = name
        // A null current falls back to the default mode, so the panel still opens with every cap
        // on Auto.
        applied = current ?: AdvancedVideoMode()
        draft = applied
        limits = bounds
        obtained = measured
        message = null
        busy = false
        render()
    }
    fun pending() {
        busy = true
        message = "Demande en cours… Les derniers plafonds acceptés restent la référence."
        render()
    }
    fun completed(value: AdvancedVideoMode) {
        // The accepted value becomes both applied and draft, so the apply button goes disabled
        // again after a success.
        applied = value
        draft = value
        busy = false
        obtained = "Nouvelles mesures non disponibles ici. Vérifie le résultat dans Statistiques."
        message = "Offre acceptée par Helio. La réception et la qualité restent à vérifier."
        render()
    }
    fun failed(reason: String) {
        busy = false
        message = reason
        render()
    }
    fun clear() {
        // Old views are removed here, but any click callback still in flight holds the previous
        // number and is ignored; message and limits are kept for the next open.
        generation += 1
        body.removeAllViews()
        visibility = GONE
        draft = AdvancedVideoMode()
        applied = draft
        busy = false
        LumeMenuChrome.forgetFocus(this)
    }

    private fun render() {
        // Each render takes a fresh number that its buttons capture, so buttons from an earlier
        // render can no longer act.
        val current = ++generation
        body.removeAllViews()
        body.addView(LumeMenuChrome.header(
            context,
            "Qualité avancée",
            "$host · Cette session uniquement",
            LumeMenuIcon.Kind.SETTINGS,
        ))
        button(current, "Retour") { onBack?.invoke() }
        paragraph("Demandes de diffusion, sans changer la résolution du bureau Windows. Le PC peut appliquer une valeur différente. Aucun profil enregistré n’est modifié.")
        paragraph((if (launchRequest) "Plafonds de la demande précédente : " else "Derniers plafonds acceptés : ") + applied.summary())
        paragraph("Obtenu : $obtained")
        message?.let { paragraph(it) }

        choices(current, "Largeur maximale (pixels)", limits.widths, draft.maxWidth) {
            draft = draft.copy(maxWidth = it)
        }
        if (limits.sourceWidth == null) paragraph("Source non mesurée : seule la largeur Auto est disponible.")
        choices(current, "Cadence demandée (images/s)", limits.frameRates, draft.fps) {
            draft = draft.copy(fps = it)
        }
        if (limits.displayHz == null) paragraph("Fréquence de l’appareil inconnue : seule la cadence Auto est disponible.")
        choices(current, "Débit demandé (kbit/s)", limits.bitrates, draft.kbps) {
            draft = draft.copy(kbps = it)
        }
        if (limits.relay == true) paragraph("Relais détecté : demandes proposées jusqu’à 8 000 kbit/s. Le serveur garde ses propres limites.")
        if (limits.relay == null) paragraph("Chemin réseau inconnu : demandes limitées par prudence à 8 000 kbit/s.")
        paragraph("Codec : sélection actuelle conservée. Le PC ne communique pas encore les choix compatibles à ce formulaire.")
        button(
            current,
            if (launchRequest) "Vérifier cette nouvelle demande" else "Appliquer à cette session",
            enabled = !busy && dirty,
        ) {
            // validate returns an error text or null; with text the message is shown and the form
            // redrawn, otherwise the draft goes to onApply, and nothing happens if onApply is
            // unset.
            draft.validate(limits)?.let {
                message = it
                render()
            } ?: onApply?.invoke(draft)
        }
        button(current, "Automatique pour ces plafonds", enabled = !busy) { onAuto?.invoke() }
        paragraph("Une nouvelle connexion vidéo sera demandée après confirmation : une interruption est possible. Auto retire seulement ces trois plafonds ; profils, Labo et preuves de compatibilité restent conservés.")
        LumeMenuChrome.restoreFocus(this, body)
    }

    private fun paragraph(text: String) {
        body.addView(LumeMenuChrome.subtitle(context, text).apply {
            setPadding(0, dp(8), 0, dp(8))
        })
    }

    private fun button(current: Long, label: String, enabled: Boolean = true, action: () -> Unit) {
        // The enabled flag is checked inside the click handler as well as set on the view, so a
        // disabled button does nothing even if a click still reaches it.
        val view = LumeMenuChrome.button(this, label) { if (generation == current && enabled) action() }
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.55f
        body.addView(view, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(10) })
    }

    private fun <T> choices(
        current: Long,
        caption: String,
        values: List<T>,
        selected: T?,
        update: (T?) -> Unit,
    ) {
        paragraph(caption)
        val group = LumeMenuChrome.grid(context)
        // null is put first to stand for Auto; with widths [1280, 1920] and nothing selected the
        // labels are "✓ Auto", "1280", "1920".
        val options = listOf<T?>(null) + values
        options.forEach { value ->
            val prefix = if (value == selected) "✓ " else ""
            val label = value?.toString() ?: "Auto"
            LumeMenuChrome.addGridChild(
                group,
                LumeMenuChrome.button(this, prefix + label) {
                    // Choice clicks are also ignored while busy; after update the draft changes,
                    // the message is cleared and a full render moves the check mark.
                    if (generation == current && !busy) {
                        update(value)
                        message = null
                        render()
                    }
                }.apply {
                    isEnabled = !busy
                    // The key joins caption and value, for example "Cadence demandée
                    // (images/s):auto", and stays the same across renders.
                    LumeMenuChrome.focusIdentity(this, "$caption:${value ?: "auto"}")
                },
                56,
            )
        }
        body.addView(group)
    }

    /**
     * All padding and margins go through this conversion so that sizes scale with screen density.
     */
    private fun dp(value: Int) = LumeMenuChrome.dp(context, value)
}
