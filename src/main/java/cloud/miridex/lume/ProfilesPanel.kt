/*
 * Shows one session-preference scope in a scrolling menu: where to store it, the usage category,
 * quality, controls, gyro aim, and save or reset actions. The host drives it with open, loading
 * and loaded as reads progress, pending and failure around saves, and clear to tear it down. Each
 * of these sets fields and then calls render, which empties body and rebuilds every view. Edits
 * only change the local draft; saving, resetting and changing scope go out through the callbacks.
 * A generation counter makes click handlers from an older view tree do nothing.
 */
package cloud.miridex.lume

import android.content.Context
import android.widget.LinearLayout

/** Menu panel for editing the session profile saved for a PC or for one application on it. */
internal class ProfilesPanel(context: Context) : LumeMenuPanel(context) {
    /**
     * Receives the scope the user picks or asks to reread; selected does not change until the host
     * calls loading or open.
     */
    var onSelect: ((AndroidSessionPreferenceScope) -> Unit)? = null
    var onSave: ((AndroidSessionPreferenceScope, AndroidSessionPreferences) -> Unit)? = null
    var onReset: ((AndroidSessionPreferenceScope, AndroidSessionPreferences) -> Unit)? = null
    var onBack: (() -> Unit)? = null

    private val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(24))
    }
    /**
     * Scope passed to open; it decides whether the application button appears and supplies its
     * applicationIdentity when coming back from PC scope.
     */
    private var rootScope: AndroidSessionPreferenceScope? = null
    private var selected: AndroidSessionPreferenceScope? = null
    /**
     * Null while a read is in flight or after clear; render then shows only the reading or
     * unavailable state.
     */
    private var resolution: AndroidProfileResolution? = null
    /**
     * Unsaved copy of the preferences, reset to resolution.effective by loaded, so any edits are
     * discarded on each load.
     */
    private var draft: AndroidSessionPreferences? = null
    private var title = "PC"
    private var active = "Aucune session liée à cet écran."
    private var message: String? = null
    private var busy = false
    /**
     * Incremented by render and clear; each handler keeps the value from when it was built and
     * runs only while it still matches.
     */
    private var generation = 0L

    /**
     * False when no draft exists; otherwise true when the draft differs from the loaded effective
     * preferences.
     */
    val hasDraftChanges: Boolean get() = draft?.let { it != resolution?.effective } == true

    init {
        background = LumeMenuChrome.panelBackground()
        isFillViewport = true
        addView(body)
    }

    fun open(
        scope: AndroidSessionPreferenceScope,
        hostName: String,
        activeSummary: String,
    ) {
        rootScope = scope
        selected = scope
        title = hostName
        active = activeSummary
        resolution = null
        draft = null
        message = null
        // Starts busy with no resolution, so the panel shows "Lecture du profil local…" until
        // loaded arrives.
        busy = true
        LumeMenuChrome.forgetFocus(this)
        render()
    }

    fun loading(scope: AndroidSessionPreferenceScope) {
        selected = scope
        resolution = null
        draft = null
        busy = true
        message = null
        render()
    }

    fun loaded(result: AndroidProfileResolution, notice: String? = null) {
        resolution = result
        draft = result.effective
        busy = false
        message = notice
        render()
    }

    fun pending() {
        busy = true
        message = "Enregistrement local en cours…"
        render()
    }

    /**
     * Clears busy so the buttons work again, and keeps draft so the edits can be saved again.
     */
    fun failure() {
        busy = false
        message =
            "Résultat local non confirmé. Ton brouillon est conservé. Relis cette portée pour vérifier son état avant de recommencer."
        render()
    }

    fun clear() {
        // Invalidates handlers still attached to the removed views; title and active are left as
        // they were.
        generation++
        rootScope = null
        selected = null
        resolution = null
        draft = null
        body.removeAllViews()
        LumeMenuChrome.forgetFocus(this)
    }

    private fun render() {
        generation++
        val gate = generation
        // After clear both scopes are null, so render stops here and body stays empty.
        val currentScope = selected ?: return
        val root = rootScope ?: return
        val resolved = resolution
        val drafted = draft
        body.removeAllViews()
        body.addView(LumeMenuChrome.header(context, "Profils et portée", title))
        info(active)
        info("Ici, les modifications concernent les prochaines sessions sur cet Android. La session en cours, les autres appareils et les choix Labo restent inchangés.")

        resolved?.let { info("Provenance : ${it.provenance}.") }
        button("Retour") { onBack?.invoke() }
        body.addView(LumeMenuChrome.title(context, "Où mémoriser ?", 22f))
        // Selects the parent of the current scope; this button is primary while the current scope
        // is not application-specific.
        button(
            label = "Ce PC sur cet appareil",
            enabled = !busy,
            primary = !currentScope.isApplicationSpecific,
        ) { onSelect?.invoke(currentScope.parent) }
        if (root.isApplicationSpecific) {
            button(
                "Cette application sur ce PC",
                enabled = !busy,
                primary = currentScope.isApplicationSpecific,
            ) { onSelect?.invoke(currentScope.copy(applicationIdentity = root.applicationIdentity)) }
        }
        if (currentScope.isApplicationSpecific) info("Application : ${currentScope.applicationIdentity}")
        info(
            "Portée sélectionnée : ${
                if (currentScope.isApplicationSpecific) "cette application sur ce PC" else "ce PC sur cet appareil"
            } · ${currentScope.usage.label}.",
        )
        val usageGrid = LumeMenuChrome.grid(context)
        // Only usages that persist are offered. These buttons bypass the local button helper, so
        // their handler checks gate and busy itself.
        NativeSessionUsage.entries.filter { it.persists }.forEach { usage ->
            LumeMenuChrome.addGridChild(
                usageGrid,
                LumeMenuChrome.button(this, usage.label, currentScope.usage == usage) {
                    if (gate == generation && !busy) onSelect?.invoke(currentScope.copy(usage = usage))
                }.apply { isEnabled = !busy },
                minHeightDp = 52,
            )
        }
        body.addView(usageGrid)

        message?.let { info(it) }
        // Stops after the usage grid, so while reading or after a failed read only the scope
        // controls and retry remain.
        if (resolved == null || drafted == null) {
            info(if (busy) "Lecture du profil local…" else "Profil indisponible.")
            if (!busy) button("Relire cette portée") { onSelect?.invoke(currentScope) }
            LumeMenuChrome.restoreFocus(this, body)
            return
        }
        if (resolved.invalidOverride) info("Une ancienne surcharge est illisible. Elle est conservée ; les valeurs héritées sont utilisées en attendant ton choix.")
        info("Les profils existants sont conservés jusqu’à ton choix explicite.")
        body.addView(LumeMenuChrome.title(context, "Profil à enregistrer", 22f))
        info(summary(drafted))
        // A legacy non-simple preset is shown and kept until one of the offered presets is picked
        // and saved.
        if (!drafted.quality.isSimpleIntent) {
            info(
                "Ancien profil ${drafted.quality.libelle} conservé. Choisir Auto, Fluidité ou Image le remplacera seulement après enregistrement.",
            )
        }
        QualityPreset.offered.forEach { preset ->
            button(preset.libelle, enabled = !busy, primary = drafted.quality == preset) {
                // Changes only the draft; the re-render raises generation, so every handler from
                // the previous tree stops responding.
                draft = drafted.copy(quality = preset)
                render()
            }
        }
        button(
            if (drafted.controlMode == AndroidSessionControlMode.CLICK) "Commandes : tactile bureau" else "Commandes : manette",
            enabled = !busy,
        ) {
            // Switches CLICK to GAMEPAD; any mode other than CLICK becomes CLICK.
            draft = drafted.copy(
                controlMode =
                    if (drafted.controlMode == AndroidSessionControlMode.CLICK) {
                        AndroidSessionControlMode.GAMEPAD
                    } else {
                        AndroidSessionControlMode.CLICK
                    },
            )
            render()
        }
        // Shown only for GAME usage; for other usages the draft's gyro value is kept as it is.
        if (currentScope.usage == NativeSessionUsage.GAME) {
            button(
                if (drafted.gyroAimEnabled) "Visée gyroscope : active" else "Visée gyroscope : coupée",
                enabled = !busy,
            ) {
                draft = drafted.copy(gyroAimEnabled = !drafted.gyroAimEnabled)
                render()
            }
        }
        info(
            "La sortie audio mémorisée est conservée. Pour la choisir parmi les périphériques réels, utilise les réglages audio pendant une session.",
        )
        button("Enregistrer pour les prochaines sessions", enabled = !busy, primary = true) {
            // drafted equals draft here because every edit re-renders before the next click can
            // reach this handler.
            onSave?.invoke(currentScope, drafted)
        }
        info("Après retour à l’héritage :\n${summary(resolved.inherited)}")
        // Enabled only when the scope has its own override; reset sends the inherited preferences.
        button("Revenir à l’héritage…", enabled = !busy && resolved.hasOverride) {
            onReset?.invoke(currentScope, resolved.inherited)
        }
        button("Relire cette portée", enabled = !busy) { onSelect?.invoke(currentScope) }
        LumeMenuChrome.restoreFocus(this, body)
    }

    private fun info(text: String) = body.addView(LumeMenuChrome.subtitle(context, text).apply {
        setPadding(0, dp(8), 0, dp(10))
    })

    private fun button(
        label: String,
        enabled: Boolean = true,
        primary: Boolean = false,
        action: () -> Unit,
    ) {
        // Captured when the button is built, so a click from an older tree is ignored even if the
        // view still gets it.
        val gate = generation
        body.addView(
            LumeMenuChrome.button(this, label, primary) {
                if (gate == generation && enabled) action()
            }.also {
                it.isEnabled = enabled
                // Dims disabled buttons on top of isEnabled; the handler also checks enabled
                // again.
                it.alpha = if (enabled) 1f else 0.5f
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(8) },
        )
    }

    private fun dp(value: Int): Int = LumeMenuChrome.dp(context, value)

    companion object {
        // Builds two lines, for example "Auto · manette" and then "Gyroscope coupé · son sortie
        // Windows par défaut". Only the exact audioOutputId "default" counts as the default
        // output; any other value reads as a custom one.
        fun summary(value: AndroidSessionPreferences): String =
            buildString {
                append(value.quality.libelle)
                append(" · ")
                append(if (value.controlMode == AndroidSessionControlMode.CLICK) "tactile bureau" else "manette")
                append('\n')
                append("Gyroscope ")
                append(if (value.gyroAimEnabled) "actif" else "coupé")
                append(" · son ")
                append(
                    if (value.audioOutputId == "default") {
                        "sortie Windows par défaut"
                    } else {
                        "sortie personnalisée mémorisée"
                    },
                )
            }
    }
}
