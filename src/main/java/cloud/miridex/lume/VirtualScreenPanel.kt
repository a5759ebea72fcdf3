/*
 * Builds a scrolling, gamepad-navigable form for choosing a virtual display mode, a usage and a
 * launch target, and hands the final choice to callbacks set by the host. afficher stores the
 * incoming state and calls vueRapide, which empties the column and rebuilds every view from the
 * fields. Any user change that alters the layout writes a field and calls vueRapide again. A
 * render counter, raised on each rebuild, lets posted focus requests and clicks from an older
 * render be dropped. The last started mode and target for each scope and usage are kept in private
 * preferences and reloaded once per usage.
 */
package cloud.miridex.lume

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

/**
 * All content goes into the single vertical column colonne, which is the ScrollView's only child.
 */
internal class VirtualScreenPanel(context: Context) : ScrollView(context) {
    private val colonne = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val p = dp(20)
        setPadding(p, p, p, p)
    }
    /**
     * Last state passed to afficher; a null value, a value marked unavailable or one with no modes
     * all lead to the unavailable screen.
     */
    private var info: VirtualDisplayInfo? = null
    private var catalogue: List<LaunchTarget> = emptyList()
    /**
     * The current selections are filled from the saved preset, from the recommendation or from
     * defaults, and the spinners then change them; a null value means nothing is chosen yet.
     */
    private var resolutionChoisie: Pair<Int, Int>? = null
    private var frequenceChoisie: Int? = null
    private var cibleChoisie: String? = null
    /**
     * Readable from outside but changed only here, through afficher or the usage buttons.
     */
    var usageChoisi = VirtualDisplayUsage.GAME_SOLO
        private set
    /**
     * Holds the hex hash of the scope string so the preference key stays short and fixed in shape.
     */
    private var presetScope: String = "default"
    /**
     * Names the usage whose preset was last loaded; setting it to null makes the next render
     * reload the preset.
     */
    private var presetChargePour: VirtualDisplayUsage? = null
    private var displayProfile: DeviceProfile? = null
    /**
     * A one-shot flag: the first full render applies the recommended mode and then clears it, so
     * later rebuilds keep the user's choice.
     */
    private var preferRecommended = false
    /**
     * Raised by every vueRapide; buttons and posted focus work compare against it to tell whether
     * their render is still current.
     */
    private var renderGeneration: Long = 0
    private var operationNote: String? = null
    private var unresolvedOperation: Boolean = false

    /**
     * onJouer receives the chosen mode, the target id (null for desktop only or second screen) and
     * the usage.
     */
    var onJouer: ((VirtualMode, String?, VirtualDisplayUsage) -> Unit)? = null
    var onVerifier: (() -> Unit)? = null
    var onRendreBureau: (() -> Unit)? = null
    var onInstaller: (() -> Unit)? = null
    var onFermer: (() -> Unit)? = null

    init {
        setBackground(LumeMenuChrome.panelBackground(0.94f))
        addView(colonne)
        isFillViewport = true
        isVerticalScrollBarEnabled = false
    }

    /**
     * Focus is restored after layout via post, and only if the panel is still shown and no newer
     * render has replaced these views.
     */
    fun donnerLeFocus() {
        val generation = renderGeneration
        post {
            if (isShown && generation == renderGeneration) {
                LumeMenuChrome.restoreFocus(this, colonne)
            }
        }
    }

    private fun rendreNavigable(v: View) = LumeMenuChrome.focusable(this, v)
    /**
     * count is captured when the spinner is built, so it must match that render's adapter size.
     */
    private fun rendreSpinnerNavigable(spinner: Spinner, count: Int) {
        rendreNavigable(spinner)
        spinner.setOnKeyListener { _, keyCode, event ->
            if (count <= 0) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        // Left and right step the selection without opening the list and clamp at
                        // both ends: with 3 items at position 2, right gives 3, which is clamped
                        // back to 2.
                        spinner.setSelection((spinner.selectedItemPosition + if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1).coerceIn(0, count - 1))
                    }
                    true
                }
                KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    // Activation fires on key release, so the popup does not open while the key is
                    // still held.
                    if (event.action == KeyEvent.ACTION_UP) spinner.performClick()
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        // Up and down move focus out of the spinner to its neighbours instead of
                        // changing its value.
                        spinner.focusSearch(if (keyCode == KeyEvent.KEYCODE_DPAD_UP) View.FOCUS_UP else View.FOCUS_DOWN)?.requestFocus()
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun dp(v: Int) = LumeMenuChrome.dp(context, v)

    fun afficher(
        info: VirtualDisplayInfo,
        catalogue: List<LaunchTarget>,
        scope: String = "default",
        profile: DeviceProfile? = null,
        adaptToDevice: Boolean = false,
        initialUsage: VirtualDisplayUsage = VirtualDisplayUsage.GAME_SOLO,
        operationNote: String? = null,
        unresolvedOperation: Boolean = false,
    ) {
        this.info = info
        // Stored focus from the previous content is forgotten before the new content is built.
        LumeMenuChrome.forgetFocus(this)
        this.catalogue = catalogue
        // A negative hash is kept as an unsigned value: a hashCode of -1 becomes 4294967295,
        // written as "ffffffff".
        presetScope = scope.hashCode().toUInt().toString(16)
        // Clearing this forces chargerPreset to read the preset again for the new scope.
        presetChargePour = null
        displayProfile = profile
        preferRecommended = adaptToDevice
        usageChoisi = initialUsage
        this.operationNote = operationNote
        this.unresolvedOperation = unresolvedOperation
        vueRapide()
    }

    /**
     * Keys combine the hashed scope with the usage, so each usage keeps its own preset within a
     * scope.
     */
    private fun presetKey(): String = "virtual_preset_v1_${presetScope}_${usageChoisi.wireName}"

    private fun chargerPreset() {
        // The preset loads only once per usage; later rebuilds keep the values the user has
        // changed since.
        if (presetChargePour == usageChoisi) return
        // This is marked before parsing, so a missing or malformed preset leaves every selection
        // null and is not read again on rebuild.
        presetChargePour = usageChoisi
        resolutionChoisie = null
        frequenceChoisie = null
        cibleChoisie = null
        val saved = context.getSharedPreferences("lume", Context.MODE_PRIVATE).getString(presetKey(), null) ?: return
        // The stored format is WxH@Hz|target: "2560x1440@120|" gives 2560×1440 and 120 Hz, and the
        // blank target becomes null.
        val preset = Regex("^(\\d+)x(\\d+)@(\\d+)\\|(.*)$").matchEntire(saved) ?: return
        val width = preset.groupValues[1].toIntOrNull() ?: return
        val height = preset.groupValues[2].toIntOrNull() ?: return
        resolutionChoisie = width to height
        // A refresh value that is not a number gives null here, while the resolution already read
        // is kept.
        frequenceChoisie = preset.groupValues[3].toIntOrNull()
        cibleChoisie = preset.groupValues[4].takeIf { it.isNotBlank() }
    }

    private fun sauverPreset(mode: VirtualMode) {
        // Second-screen presets always store an empty target, because that usage opens no
        // application.
        val target = if (usageChoisi == VirtualDisplayUsage.GAME_SOLO) cibleChoisie.orEmpty() else ""
        context.getSharedPreferences("lume", Context.MODE_PRIVATE).edit()
            .putString(presetKey(), "${mode.width}x${mode.height}@${mode.refreshHz}|$target")
            .apply()
    }

    /**
     * Known launcher ids map to localized labels; any other id shows the target's own name.
     */
    private fun nomCible(target: LaunchTarget): String = when (target.id) {
        "desktop" -> context.getString(R.string.launcher_desktop)
        "steam-library" -> context.getString(R.string.launcher_steam_library)
        "steam-bigpicture" -> context.getString(R.string.launcher_steam_big_picture)
        "playnite-fullscreen" -> context.getString(R.string.launcher_playnite)
        "xbox-mode" -> context.getString(R.string.launcher_xbox_mode)
        "epic-games" -> context.getString(R.string.launcher_epic)
        "gog-galaxy" -> context.getString(R.string.launcher_gog)
        "xbox-app" -> context.getString(R.string.launcher_xbox)
        else -> target.name
    }

    /**
     * The screens are checked in order: a busy or unresolved state, then an unavailable one, then
     * a second screen that is not allowed, and only then the full form. Each of the first three
     * ends with return after queuing focus.
     */
    internal fun vueRapide() {
        renderGeneration += 1
        colonne.removeAllViews()
        titre(context.getString(R.string.virtual_display_title))
        sousTitre(context.getString(R.string.virtual_display_subtitle))
        val currentInfo = info
        operationNote?.let { aide(it) }
        // With a resolved note and no active session, verify and stop are offered above the normal
        // form, and rendering goes on below them.
        if (operationNote != null && !unresolvedOperation && currentInfo?.activeSession == null) {
            colonne.addView(bouton("Vérifier à nouveau", secondaire = true) { onVerifier?.invoke() })
            colonne.addView(bouton(context.getString(R.string.virtual_display_stop), secondaire = true) { onRendreBureau?.invoke() })
        }
        // While an operation is unresolved or a session exists, only verify, stop and back are
        // offered, so no new mode can be started.
        if (unresolvedOperation || currentInfo?.activeSession != null) {
            if (currentInfo?.activeSession != null) aide("Une session virtuelle existe sur ce PC. Aucune nouvelle création ni réutilisation automatique n’est proposée.")
            colonne.addView(bouton("Vérifier à nouveau", secondaire = true) { onVerifier?.invoke() })
            colonne.addView(bouton(context.getString(R.string.virtual_display_stop), secondaire = true) { onRendreBureau?.invoke() })
            colonne.addView(bouton(context.getString(R.string.action_back), secondaire = true) { onFermer?.invoke() })
            donnerLeFocus()
            return
        }
        if (currentInfo == null || !currentInfo.disponible || currentInfo.modes.isEmpty()) {
            aide(currentInfo?.conseil ?: context.getString(R.string.virtual_display_unavailable))
            // Helio says whether its driver can be installed from here.
            if (currentInfo?.installable == true) colonne.addView(bouton("Installer le pilote d’écran virtuel") { onInstaller?.invoke() })
            colonne.addView(bouton(context.getString(R.string.action_back), secondaire = true) { onFermer?.invoke() })
            donnerLeFocus()
            return
        }
        // When second-screen usage was requested but not confirmed as enabled, the panel shows no
        // form and offers an explicit switch to game mode.
        if (usageChoisi == VirtualDisplayUsage.DESKTOP_EXTEND && currentInfo.desktopExtendEnabled != true) {
            aide(
                if (currentInfo.desktopExtendEnabled == false) "Second écran désactivé sur ce PC. Helio n’autorise pas l’extension du bureau actuellement."
                else "Capacité Second écran non confirmée par Helio. Actualise ou mets à jour l’agent sur ce PC.",
            )
            aide("Aucun écran ne sera créé et le mode Jeu ne sera pas choisi à ta place.")
            colonne.addView(bouton("Vérifier à nouveau", secondaire = true) { onVerifier?.invoke() })
            colonne.addView(bouton("Choisir le mode Jeu…", secondaire = true) {
                usageChoisi = VirtualDisplayUsage.GAME_SOLO
                // Clearing this makes the next render load the game-mode preset.
                presetChargePour = null
                vueRapide()
            })
            colonne.addView(bouton(context.getString(R.string.action_back), secondaire = true) { onFermer?.invoke() })
            donnerLeFocus()
            return
        }
        chargerPreset()
        val screenSize = context.resources.displayMetrics.run { sessionDisplaySize(widthPixels, heightPixels, AndroidOrientationMode.DEFAULT) }
        // When no profile was supplied, one is built from the current display metrics.
        val deviceProfile = displayProfile ?: DeviceProfile(screenSize.first, screenSize.second, context.resources.displayMetrics.density.toDouble(), 60, 1)
        val recommandation = recommendedVirtualMode(currentInfo.modes, deviceProfile)
        // A recommended mode overrides any preset that was loaded, but only on the first full
        // render after afficher.
        if (preferRecommended) {
            preferRecommended = false
            if (recommandation != null) {
                resolutionChoisie = recommandation.width to recommandation.height
                frequenceChoisie = recommandation.refreshHz
            }
        }
        aide(if (usageChoisi == VirtualDisplayUsage.DESKTOP_EXTEND) "PC · écran 1 + Lume · écran 2. Une extension du bureau, sans lancer de jeu ni demander de changer l’écran principal." else "Mode Jeu : Helio peut rendre l’écran virtuel principal et y ouvrir l’application choisie.")
        aide("Format de cet appareil : ${deviceProfile.screenW} × ${deviceProfile.screenH}. Le mode proposé est choisi parmi ceux annoncés par Helio ; vérifie-le avant de démarrer. Déplace ton jeu sur cet écran si nécessaire. « Rendre mon bureau » demande la restauration ; attends sa confirmation avant de quitter.")
        section(context.getString(R.string.virtual_display_usage))
        val usageRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        usageRow.addView(bouton(context.getString(R.string.virtual_display_game), secondaire = usageChoisi != VirtualDisplayUsage.GAME_SOLO) {
            usageChoisi = VirtualDisplayUsage.GAME_SOLO
            presetChargePour = null
            vueRapide()
        }.apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) }
        })
        usageRow.addView(bouton(context.getString(R.string.virtual_display_second), secondaire = usageChoisi != VirtualDisplayUsage.DESKTOP_EXTEND) {
            // The click is re-checked against the current info, in addition to the button being
            // disabled below.
            if (info?.desktopExtendEnabled != true) return@bouton
            usageChoisi = VirtualDisplayUsage.DESKTOP_EXTEND
            cibleChoisie = null
            presetChargePour = null
            vueRapide()
        }.apply {
            isEnabled = currentInfo.desktopExtendEnabled == true
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(6) }
        })
        colonne.addView(usageRow)
        aide("Manette : haut/bas pour naviguer, gauche/droite pour régler, A pour ouvrir la liste.")
        if (currentInfo.desktopExtendEnabled != true) {
            aide("Second écran : ${if (currentInfo.desktopExtendEnabled == false) "désactivé sur ce PC" else "capacité non confirmée par Helio"}.")
        }
        // Modes are grouped by resolution and ordered by pixel area, largest first: 2560×1440
        // (3,686,400) comes before 1920×1080 (2,073,600). The sort is stable, so equal areas keep
        // their grouping order.
        val resolutions = currentInfo.modes.groupBy { it.width to it.height }
            .toList()
            .sortedByDescending { (resolution, _) -> resolution.first * resolution.second }
        // The list is not empty, because empty modes return earlier. A missing or unknown choice
        // defaults to 1920×1080 when it is offered, otherwise to the largest resolution.
        if (resolutionChoisie !in resolutions.map { it.first }) {
            resolutionChoisie = resolutions.firstOrNull { it.first == 1920 to 1080 }?.first ?: resolutions.first().first
        }
        val selectedResolutionIndex = resolutions.indexOfFirst { it.first == resolutionChoisie }.coerceAtLeast(0)
        // With no recommendation the pair is (null, null), which matches nothing, so the largest
        // resolution and its first mode are used.
        val recommandationResolution = resolutions.firstOrNull { it.first == recommandation?.width to recommandation?.height } ?: resolutions.first()
        val recommended = recommandation ?: recommandationResolution.second.first()
        colonne.addView(bouton(context.getString(R.string.virtual_display_recommended, recommandationResolution.first.first, recommandationResolution.first.second, recommended.refreshHz), secondaire = true) {
            resolutionChoisie = recommandationResolution.first
            frequenceChoisie = recommended.refreshHz
            vueRapide()
        })
        section(context.getString(R.string.virtual_display_resolution))
        colonne.addView(Spinner(context).apply {
            LumeMenuChrome.focusIdentity(this, "virtual:resolution")
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, resolutions.map { (res, modes) ->
                modes.first().libelle.substringBefore(" · ").ifBlank { "${res.first} × ${res.second}" }
            })
            setSelection(selectedResolutionIndex)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val nouvelle = resolutions[position].first
                    // Spinners can report the initial selection; this comparison stops that report
                    // from starting an endless rebuild.
                    if (nouvelle != resolutionChoisie) {
                        resolutionChoisie = nouvelle
                        frequenceChoisie = null
                        // The rebuild is posted so the column is not emptied while the spinner is
                        // still dispatching its own callback.
                        post { vueRapide() }
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        })
        // The spinner just added is the column's last child.
        rendreSpinnerNavigable(colonne.getChildAt(colonne.childCount - 1) as Spinner, resolutions.size)
        val modesResolution = resolutions[selectedResolutionIndex].second.sortedBy { it.refreshHz }
        if (frequenceChoisie !in modesResolution.map { it.refreshHz }) {
            // An unknown rate defaults to 60 Hz when it is offered, otherwise to the lowest rate.
            frequenceChoisie = modesResolution.firstOrNull { it.refreshHz == 60 }?.refreshHz ?: modesResolution.first().refreshHz
        }
        section(context.getString(R.string.virtual_display_refresh))
        colonne.addView(Spinner(context).apply {
            LumeMenuChrome.focusIdentity(this, "virtual:refresh")
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, modesResolution.map { "${it.refreshHz} Hz" })
            setSelection(modesResolution.indexOfFirst { it.refreshHz == frequenceChoisie }.coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // A refresh change alters no other control, so it updates the field without a
                    // rebuild.
                    frequenceChoisie = modesResolution[position].refreshHz
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        })
        rendreSpinnerNavigable(colonne.getChildAt(colonne.childCount - 1) as Spinner, modesResolution.size)
        val cibles = catalogue.filter { it.installed }
        if (usageChoisi == VirtualDisplayUsage.GAME_SOLO) {
            section(context.getString(R.string.virtual_display_open))
            // Position 0 is desktop only, and position n maps to cibles[n - 1]; a target id that
            // is not found gives -1 + 1 = 0.
            val labels = listOf(context.getString(R.string.virtual_display_desktop_only)) + cibles.map { nomCible(it) }
            colonne.addView(Spinner(context).apply {
                LumeMenuChrome.focusIdentity(this, "virtual:application")
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, labels)
                setSelection((cibles.indexOfFirst { it.id == cibleChoisie } + 1).coerceAtLeast(0))
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        cibleChoisie = if (position == 0) null else cibles[position - 1].id
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            })
            rendreSpinnerNavigable(colonne.getChildAt(colonne.childCount - 1) as Spinner, labels.size)
        }
        colonne.addView(espace(dp(18)))
        val start = if (usageChoisi == VirtualDisplayUsage.GAME_SOLO) context.getString(R.string.virtual_display_start_game) else context.getString(R.string.virtual_display_start_second)
        colonne.addView(bouton(start) {
            // This guard repeats the second-screen check at click time, in case the state changed
            // after rendering.
            if (usageChoisi == VirtualDisplayUsage.DESKTOP_EXTEND && info?.desktopExtendEnabled != true) return@bouton
            // If the chosen rate is no longer offered, the lowest rate for this resolution is
            // used, and a click with no modes does nothing.
            val mode = modesResolution.firstOrNull { it.refreshHz == frequenceChoisie } ?: modesResolution.firstOrNull() ?: return@bouton
            // The preset is saved before the callback, so the next visit starts from the mode that
            // was actually requested.
            sauverPreset(mode)
            onJouer?.invoke(mode, if (usageChoisi == VirtualDisplayUsage.GAME_SOLO) cibleChoisie else null, usageChoisi)
        })
        colonne.addView(espace(dp(8)))
        colonne.addView(bouton(context.getString(R.string.action_back), secondaire = true) { onFermer?.invoke() })
        donnerLeFocus()
    }

    private fun titre(t: String) {
        colonne.addView(LumeMenuChrome.header(context, t, "", LumeMenuIcon.Kind.DISPLAY))
    }

    private fun sousTitre(t: String) = colonne.addView(TextView(context).apply {
        text = t; textSize = 13f; setTextColor(LumeMenuChrome.secondary)
        setPadding(0, 0, 0, dp(14))
    })

    private fun section(t: String) = colonne.addView(TextView(context).apply {
        text = t; textSize = 15f; setTextColor(LumeMenuChrome.secondary)
        setPadding(0, dp(16), 0, dp(8))
    })

    private fun aide(t: String) = colonne.addView(TextView(context).apply {
        text = t; textSize = 12f; setTextColor(LumeMenuChrome.tertiary)
        setPadding(0, dp(6), 0, 0)
    })

    /**
     * The spacer spans the full width, with h pixels of height.
     */
    private fun espace(h: Int) = View(context).apply { layoutParams = LinearLayout.LayoutParams(-1, h) }

    private fun bouton(libelle: String, secondaire: Boolean = false, action: () -> Unit): View {
        // The generation is captured when the button is built and compared on click.
        val generation = renderGeneration
        // Un clic issu d'un rendu précédent est ignoré.
        val button = LumeMenuChrome.button(this, libelle, !secondaire) {
            if (generation == renderGeneration) action()
        }
        // Buttons fill the width with wrapped height; the usage row replaces these with weighted
        // params afterwards.
        button.layoutParams = LinearLayout.LayoutParams(-1, -2)
        return button
    }
}
