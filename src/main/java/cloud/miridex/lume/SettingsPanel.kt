/*
 * Builds and rebuilds a settings screen inside one vertical column, in three forms: a device-only
 * page usable before any PC is reached, a short loading page, and a full session page. The
 * device-only and full builds append section titles, rows and help text. finishSections then tags
 * each child with the section of the title above it and inserts one destination row per section
 * right after the header and back button. filterSections shows only the children whose tag matches
 * selectedSection. Audio and quality choices are redrawn in place through the update calls, and a
 * revision counter makes clicks on grids drawn before the latest redraw do nothing. Choices are
 * reported through nullable callbacks; toggle rows flip at once, while the fit button and the
 * quality and audio grids change only when an update call reports back.
 */
package cloud.miridex.lume

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import cloud.miridex.lume.LumeMenuChrome.amber
import cloud.miridex.lume.LumeMenuChrome.amberSoft
import cloud.miridex.lume.LumeMenuChrome.button
import cloud.miridex.lume.LumeMenuChrome.card
import cloud.miridex.lume.LumeMenuChrome.destination
import cloud.miridex.lume.LumeMenuChrome.grid
import cloud.miridex.lume.LumeMenuChrome.header
import cloud.miridex.lume.LumeMenuChrome.indigo
import cloud.miridex.lume.LumeMenuChrome.panelBackground
import cloud.miridex.lume.LumeMenuChrome.secondary
import cloud.miridex.lume.LumeMenuChrome.subtitle
import cloud.miridex.lume.LumeMenuChrome.tertiary
import cloud.miridex.lume.LumeMenuChrome.title

/** Panneau des réglages de la session et de l'appareil. */
internal class SettingsPanel(context: Context) : LumeMenuPanel(context) {
    /**
     * Holds every row the panel shows; children 0 and 1 are the header and the back button, and
     * they stay visible in every section because finishSections and filterSections only look at
     * index 2 onward.
     */
    internal val colonne = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(28), dp(22), dp(28))
    }
    /**
     * Section whose rows filterSections leaves visible; OVERVIEW shows only the destination rows
     * that finishSections adds.
     */
    var selectedSection: SettingsSection = SettingsSection.OVERVIEW
        private set
    /**
     * Section the panel was opened at through openAt; back returns to the overview only when this
     * is OVERVIEW.
     */
    private var entrySection: SettingsSection = SettingsSection.OVERVIEW
    /**
     * True only while the loading page is shown; back then returns false, so the caller's own
     * closing applies.
     */
    private var loading = false
    /**
     * Current fit mode as last reported to imageFitResult; the fit button sends the opposite value
     * and never changes this field itself.
     */
    var imageFill = false
    private var qualityPreset = QualityPreset.AUTO
    /**
     * While true, the quality tiles and the retry button are disabled and their handlers do
     * nothing.
     */
    var qualityPending = false
        private set
    /**
     * Incremented on each quality redraw; click handlers compare it with the value they captured
     * when they were built.
     */
    var qualityRevision = 0L
        private set
    private var qualityMessage: String? = null
    private var qualityMeasured = "Aucune mesure de flux disponible."
    /**
     * Shown as the note above the quality grid on every redraw.
     */
    private var qualityScope = "Cette session"
    /**
     * Preset offered again through a retry button; null leaves the retry row empty.
     */
    private var qualityRetry: QualityPreset? = null
    /**
     * These views are created by afficher and stay null before the first full build, in which case
     * renderQualityChoices skips them.
     */
    private var qualityNote: TextView? = null
    private var qualityResult: TextView? = null
    private var qualityGrid: GridLayout? = null
    private var qualityRetryRow: LinearLayout? = null
    private var audioOutputs: List<AudioOutputInfo> = emptyList()
    /**
     * Id of the chosen capture output; the literal "default" stands for the Windows default
     * device, not for an entry of audioOutputs.
     */
    private var selectedAudio = "default"
    internal var audioPending = false
    internal var audioRevision = 0L
    private var audioMessage: String? = null
    /**
     * When not null, this text is added to the status and every audio choice is disabled.
     */
    internal var audioSnapshotMessage: String? = null
    private var audioReceived = "Réception audio non mesurée."
    private var audioStatus: TextView? = null
    private var audioGrid: GridLayout? = null
    var controlSummary = "Commandes locales"
    /**
     * Gates PC-side actions such as audio capture, quality, advanced encoder settings, display
     * changes, remote keyboard and pointer buttons.
     */
    var hostActionsAllowed = false
    /**
     * Combined with hostActionsAllowed for the adaptation button and the screen tiles.
     */
    var displayActionsAllowed = true
    var gyroAvailable = false
    var displayMessage: String? = null
    var onEcran: ((MonitorInfo) -> Unit)? = null
    var onImageFill: ((Boolean) -> Unit)? = null
    var onMuet: ((Boolean) -> Unit)? = null
    var onHaptique: ((Boolean) -> Unit)? = null
    var onOrientation: ((AndroidOrientationMode) -> Unit)? = null
    var onSortieAudio: ((String) -> Unit)? = null
    var onQualite: ((QualityPreset) -> Unit)? = null
    var onUsage: ((NativeSessionUsage) -> Unit)? = null
    var onRefreshDisplays: (() -> Unit)? = null
    var onAdapterAffichage: (() -> Unit)? = null
    var onRefreshAudio: (() -> Unit)? = null
    var onRefreshQuality: (() -> Unit)? = null
    var onAudioHelp: (() -> Unit)? = null
    var onAdvancedQuality: (() -> Unit)? = null
    var onProfiles: (() -> Unit)? = null
    var onLabo: (() -> Unit)? = null

    /**
     * Set by afficher; imageFitResult updates them only when they exist.
     */
    private var fitButton: TextView? = null
    private var fitNote: TextView? = null
    /**
     * Set by afficherAppareil, so finishSections offers only the display, input and diagnostics
     * destinations.
     */
    private var deviceOnly = false

    var onGamepad: (() -> Unit)? = null
    var onKeyboard: (() -> Unit)? = null
    var onPointerMode: (() -> Unit)? = null
    var onSecondaryClick: (() -> Unit)? = null
    var onReconnecter: (() -> Unit)? = null
    var onResetStreaming: (() -> Unit)? = null
    var mouseActionsAllowed = false
    var onFermer: (() -> Unit)? = null

    init {
        setBackground(panelBackground(0.94f))
        addView(colonne)
        // Lets the column stretch to the panel's full height when its content is shorter.
        isFillViewport = true
        isVerticalScrollBarEnabled = false
    }

    /** Met à jour le libellé et la note du bouton Ajuster/Remplir. */
    fun imageFitResult(fill: Boolean, message: String? = null) {
        imageFill = fill
        // The label names the action the button will perform, so it is the opposite of the active
        // mode: with fill on, it offers Ajuster.
        fitButton?.text =
            if (fill) "Ajuster · montrer toute l’image" else "Remplir · rogner les bords"
        // A supplied message replaces the default explanation of the active mode.
        fitNote?.text =
            message ?: if (fill) {
                "Remplir est actif sur cet appareil : certains bords sont rognés, sans étirer l’image."
            } else {
                "Ajuster est actif : toute l’image reste visible, avec des bandes si les formats diffèrent."
            }
    }

    /**
     * Stores the latest audio state and redraws at once; the grid shows it only if afficher has
     * already created it.
     */
    internal fun updateAudioState(selected: String, pending: Boolean, message: String?, received: String) {
        selectedAudio = selected
        audioPending = pending
        audioMessage = message
        audioReceived = received
        renderAudioChoices()
    }


    private fun renderAudioChoices() {
        // Pre-increment: the first redraw gets revision 1, and every choice built in this pass
        // captures that number.
        val revision = ++audioRevision
        // Lines in order: transient message, snapshot message, chosen capture, reception, fixed
        // notes. Null entries are dropped before joining with newlines, and an id not found among
        // audioOutputs still gets a fallback line.
        audioStatus?.text = listOf(
            audioMessage,
            audioSnapshotMessage,
            "Choix de capture : " + when (selectedAudio) {
            "default" -> "suivre Windows"
            else -> audioOutputs.firstOrNull { it.id == selectedAudio }?.name
                ?: "sortie précédemment choisie, disponibilité non confirmée"
            },
            audioReceived,
            "L’acceptation d’une offre ne confirme pas la route physique. Casque et volume locaux se règlent dans Android.",
            if (!hostActionsAllowed) "Spectateur : le choix de capture Windows n’est pas disponible. Le mute local reste accessible." else null,
        ).filterNotNull().joinToString("\n")
        // Before afficher builds the grid, only the status text changes.
        val grid = audioGrid ?: return
        // Focus is read before the children are removed, because removing a focused view takes the
        // focus away.
        val focused = grid.hasFocus()
        grid.removeAllViews()
        fun addChoice(id: String, name: String, detail: String, selectable: Boolean) {
            LumeMenuChrome.addGridChild(grid,
                choix(
                    name,
                    detail,
                    actif = id == selectedAudio,
                    enabled = selectable && hostActionsAllowed && !audioPending && audioSnapshotMessage == null,
                ) {
                    // The enabling conditions are checked again at click time, and a handler from
                    // an older redraw does nothing: a tile built at revision 3 ignores clicks once
                    // a later redraw has made the counter 4.
                    if (audioRevision == revision && selectable && hostActionsAllowed && !audioPending && audioSnapshotMessage == null) onSortieAudio?.invoke(id)
                }.apply { LumeMenuChrome.focusIdentity(this, "audio:$id") }, 104)
        }
        // The default entry always comes first and is selectable, though it is still disabled for
        // spectators, while a change is pending, or when a snapshot message exists.
        addChoice(
            "default",
            "Sortie Windows par défaut",
            "Capture le périphérique choisi par Windows, pas celui d’Android.",
            true,
        )
        audioOutputs.forEach { output ->
            addChoice(
                output.id,
                output.name,
                when {
                    // Outputs that are not selectable are still listed, but disabled, with a note
                    // about duplicate names.
                    !output.selectable -> "Nom en double : Helio refuse de choisir au hasard."
                    output.isDefault -> "Périphérique Windows actuellement par défaut"
                    else -> "Source de capture Windows disponible"
                },
                output.selectable,
            )
        }
        // Focus goes back into the rebuilt grid only if it was inside the old one, so a redraw
        // does not take focus from another row.
        if (focused) LumeMenuChrome.restoreFocus(this, grid)
    }

    /**
     * Same pattern as updateAudioState: store, then redraw. retry defaults to null, which clears
     * any earlier retry button.
     */
    internal fun updateQualityState(
        preset: QualityPreset,
        pending: Boolean,
        message: String?,
        measured: String,
        scope: String,
        retry: QualityPreset? = null,
    ) {
        qualityPreset = preset
        qualityPending = pending
        qualityMessage = message
        qualityMeasured = measured
        qualityScope = scope
        qualityRetry = retry
        renderQualityChoices()
    }

    private fun renderQualityChoices() {
        val revision = ++qualityRevision
        qualityNote?.text = qualityScope
        qualityResult?.text = buildString {
            append("Profil demandé : ${qualityPreset.libelle}\n")
            append("${qualityPreset.explanation}\n")
            // A preset that is not a simple intent adds a line saying the older profile is kept.
            if (!qualityPreset.isSimpleIntent) append("Ancien profil conservé jusqu’à ton choix explicite.\n")
            qualityMessage?.let { append("$it\n") }
            append(qualityMeasured)
        }
        qualityGrid?.let { grid ->
            grid.removeAllViews()
            // Only offered presets get a tile; if the current preset is not among them, no tile is
            // marked active.
            QualityPreset.offered.forEach { preset ->
                LumeMenuChrome.addGridChild(grid, choix(
                    preset.libelle,
                    preset.detail,
                    preset == qualityPreset,
                ) { if (qualityRevision == revision && !qualityPending && hostActionsAllowed) onQualite?.invoke(preset) }.apply {
                    // choix is built enabled so it gets a listener and focus styling; its enabled
                    // state and alpha are then overridden here, and the handler rechecks the same
                    // conditions.
                    isEnabled = !qualityPending && hostActionsAllowed
                    alpha = if (isEnabled) 1f else 0.55f
                    LumeMenuChrome.focusIdentity(this, "quality:${preset.name}")
                }, 128)
            }
        }
        // The row is emptied on each redraw and holds at most one retry button.
        qualityRetryRow?.let { row ->
            row.removeAllViews()
            qualityRetry?.let { retry ->
                row.addView(button("Réessayer ${retry.libelle}…") {
                    if (qualityRevision == revision && !qualityPending && hostActionsAllowed) onQualite?.invoke(retry)
                }.apply { isEnabled = !qualityPending && hostActionsAllowed })
            }
        }
    }

    /**
     * Only records the sections; nothing is filtered again until the next full or device-only
     * build calls finishSections.
     */
    fun openAt(section: SettingsSection) {
        entrySection = section
        selectedSection = section
    }

    /**
     * Shows the chosen section, scrolls to the top and moves focus back into the column.
     */
    fun selectSection(section: SettingsSection) {
        selectedSection = section
        filterSections()
        scrollTo(0, 0)
        donnerLeFocus()
    }

    /**
     * Returns true only when it handled the step itself: the panel was opened on the overview and
     * a sub-section is showing. When opened straight on a section, or while loading, it returns
     * false so the caller closes instead.
     */
    fun back(): Boolean {
        if (loading) return false
        if (entrySection == SettingsSection.OVERVIEW && selectedSection != SettingsSection.OVERVIEW) {
            selectSection(SettingsSection.OVERVIEW)
            return true
        }
        return false
    }

    private fun navigateBack() {
        // The back buttons of the built pages go through here, so they return to the overview
        // first and close only when back declines.
        if (!back()) onFermer?.invoke()
    }

    /** Réglages utilisables au menu, avant même de trouver un PC Helio. */
    fun afficherAppareil(orientationMode: AndroidOrientationMode, haptique: Boolean) {
        // Clears the loading flag and marks the device-only layout before the column is rebuilt.
        loading = false
        deviceOnly = true
        colonne.removeAllViews()
        // The header and back button must stay the first two children, because finishSections
        // starts tagging at index 2 and inserts destinations there.
        colonne.addView(header(context, "Réglages", "Personnalise Lume sur cet appareil.", LumeMenuIcon.Kind.SETTINGS))
        colonne.addView(button("Retour") { navigateBack() }, margeBasse())
        ajouterOrientation(orientationMode)
        section("Commandes tactiles")
        colonne.addView(ligneHaptique(haptique), margeBasse())
        colonne.addView(button("Manette et test local") { onGamepad?.invoke() }, margeBasse())
        separateur()
        section("Diagnostic")
        colonne.addView(ligneEnvoiAuto(), margeBasse())
        section("Dépannage")
        colonne.addView(button("Revenir aux choix de diffusion Auto") { onResetStreaming?.invoke() }, margeBasse())
        aide("Remet encodeur, codec, transport et tampon audio sur Auto, et désactive Lume Auto. Compte, PC appairés, orientation et profils qualité conservés. Aucune session n'est lancée.")
        aide("La qualité vidéo, le son du PC et le choix d'écran se règlent après connexion à un PC.")
        // Must run after every row is added, since it tags children by position.
        finishSections()
        scrollTo(0, 0)
        donnerLeFocus()
    }

    private fun ajouterOrientation(orientationMode: AndroidOrientationMode) {
        // Shared by both pages; this title maps to the DISPLAY section.
        section("Orientation de l'appareil")
        colonne.addView(ligneOrientation(orientationMode), margeBasse())
        colonne.addView(ligneMouvement(), margeBasse())
        aide("Choix mémorisé sur cet appareil, pour les menus et la vidéo. Défaut Lume : paysage sur console/TV ; menus portrait sur téléphone. La rotation dépend aussi des possibilités de l'appareil.")
        separateur()
    }

    /** Affiché pendant la lecture des réglages disponibles sur le PC. */
    fun afficherChargement() {
        // The loading page never calls finishSections, so its rows are not filtered. Its back
        // button closes directly instead of going through back.
        loading = true
        colonne.removeAllViews()
        // The title is the currently selected section's label, not a fixed heading.
        colonne.addView(header(context, selectedSection.label, "Lecture des réglages disponibles sur le PC…"))
        colonne.addView(button("Retour") { onFermer?.invoke() }, margeBasse())
        aide("Tu peux revenir au menu pendant cette attente. Aucun réglage n’est modifié par son ouverture.")
        scrollTo(0, 0)
        donnerLeFocus()
    }

    fun afficher(
        ecrans: List<MonitorInfo>,
        ecranCourant: Int,
        usage: NativeSessionUsage,
        qualite: QualityPreset,
        muet: Boolean,
        haptique: Boolean,
        sortiesAudio: List<AudioOutputInfo>,
        sortieAudioCourante: String,
        messageAudio: String?,
        orientationMode: AndroidOrientationMode,
    ) {
        loading = false
        deviceOnly = false
        colonne.removeAllViews()
        colonne.addView(header(context, "Réglages", "Adapte la session sans quitter ton jeu.", LumeMenuIcon.Kind.SETTINGS))
        colonne.addView(button("Retour") { navigateBack() }, margeBasse())
        ajouterOrientation(orientationMode)
        section("Format de l'image")
        // The button starts with an empty label; imageFitResult just below fills the label and
        // note from the current imageFill.
        fitButton = button("") { onImageFill?.invoke(!imageFill) }.also { colonne.addView(it, margeBasse()) }
        fitNote = subtitle(context, "").also { colonne.addView(it) }
        imageFitResult(imageFill)
        colonne.addView(button("Adapter au format de cet appareil…") { onAdapterAffichage?.invoke() }.apply {
            // Disabled unless both host and display actions are allowed, and left out of the focus
            // order when disabled.
            isEnabled = hostActionsAllowed && displayActionsAllowed; isFocusable = isEnabled
        }, margeBasse())
        if (!hostActionsAllowed || !displayActionsAllowed) aide("Changer l’écran du PC n’est pas autorisé dans ce rôle ou ce partage. Ajuster/Remplir et l’orientation restent locaux.")
        aide("Un écran PC ultralarge garde des bandes noires sur une console 16:9. Prépare un écran virtuel au format de cet appareil, puis confirme son démarrage. Aucun étirement de l'image. Le pilote virtuel doit être disponible sur le PC.")
        separateur()
        section("Qualité de l'image")
        // The incoming preset replaces the stored one, but the pending flag, message and retry
        // keep their last values for this redraw.
        qualityPreset = qualite
        // Polite live regions let accessibility services announce the note and result when
        // renderQualityChoices changes their text.
        qualityNote = subtitle(context, "").also { it.textSize = 16f; it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; colonne.addView(it) }
        qualityGrid = grid(context).also { colonne.addView(it) }
        qualityResult = subtitle(context, "").also { it.textSize = 16f; it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; colonne.addView(it) }
        qualityRetryRow = LinearLayout(context).also { colonne.addView(it) }
        // Runs once the note, grid, result and retry views all exist, so each of them is filled.
        renderQualityChoices()
        colonne.addView(button("Actualiser les mesures") { onRefreshQuality?.invoke() }, margeBasse())
        if (!hostActionsAllowed) aide("Spectateur : les paramètres de l’encodeur du PC ne sont pas modifiables ici.")
        colonne.addView(button("Qualité avancée") { onAdvancedQuality?.invoke() }.apply { isEnabled = hostActionsAllowed }, margeBasse())
        colonne.addView(button("Profils et portée") { onProfiles?.invoke() }, margeBasse())
        aide("Changer de qualité demande une nouvelle connexion vidéo. Une interruption est possible ; le résultat réel dépend du PC et du réseau.")
        separateur()

        section("Utilisation de cette session")
        val roles = grid(context)
        // Only usages that persist get a tile; a click reports the choice without redrawing the
        // grid here.
        NativeSessionUsage.entries.filter { it.persists }.forEach { entry ->
            LumeMenuChrome.addGridChild(roles, choix(entry.label, usageDetail(entry), entry == usage) {
                onUsage?.invoke(entry)
            }, 92)
        }
        colonne.addView(roles)
        aide("Chaque PC conserve séparément ses choix Jeu, Bureau, Second écran, Film et VM.")
        separateur()

        section("Cette session")
        colonne.addView(ligneMuet(muet), margeBasse())
        colonne.addView(choix("Rétablir la connexion", "À utiliser si l'image s'est figée alors que la liaison paraît active.", false) {
            onReconnecter?.invoke()
        }, margeBasse())
        separateur()

        section("Son du PC")
        // The outputs and the selection are stored before the first audio redraw; later changes
        // arrive through updateAudioState.
        audioOutputs = sortiesAudio
        selectedAudio = sortieAudioCourante
        audioSnapshotMessage = messageAudio
        audioStatus = TextView(context).also {
            it.setTextColor(secondary); it.textSize = 13f; it.setPadding(0, 0, 0, dp(12))
            colonne.addView(it)
        }
        audioGrid = grid(context).also { colonne.addView(it) }
        renderAudioChoices()
        colonne.addView(button("Actualiser les sorties et la réception") { onRefreshAudio?.invoke() }, margeBasse())
        colonne.addView(button("Je n’entends pas le son") { onAudioHelp?.invoke() }, margeBasse())
        aide("Aucun microphone n’est transmis par ce réglage. Aucun mode multicanal supplémentaire n’est annoncé.")
        separateur()

        section("Commandes tactiles")
        aide(controlSummary)
        colonne.addView(button("Manette et test local") { onGamepad?.invoke() }, margeBasse())
        // Keyboard and pointer buttons appear only for hosts; the secondary click also needs
        // mouseActionsAllowed.
        if (hostActionsAllowed) {
            colonne.addView(button("Clavier distant") { onKeyboard?.invoke() }, margeBasse())
            colonne.addView(button("Tactile et pointeur") { onPointerMode?.invoke() }, margeBasse())
            if (mouseActionsAllowed) colonne.addView(button("Clic secondaire sur le PC") { onSecondaryClick?.invoke() }, margeBasse())
        }
        colonne.addView(ligneHaptique(haptique), margeBasse())
        aide(if (gyroAvailable) "Le gyroscope de cet appareil se règle dans Manette et test local." else "Aucun gyroscope utilisable pour cette session ; le test des boutons reste local et disponible.")
        aide("Le retour se produit à l'appui seulement, jamais en bougeant un stick ni au relâchement.")
        separateur()

        section("Écran diffusé")
        aide(displayMessage ?: "Écran de référence issu de la demande ou de l’état partagé Helio. L’identité reçue par cette session n’est pas vérifiée ici.")
        colonne.addView(button("Actualiser les écrans") { onRefreshDisplays?.invoke() }, margeBasse())
        if (ecrans.isNotEmpty()) {
            // A negative current index skips this warning. A non-negative index missing from the
            // list shows it, and then no tile is active.
            if (ecranCourant >= 0 && ecrans.none { it.index == ecranCourant }) aide("L’écran de référence n’est plus dans cette liste. Choisis explicitement un écran ; aucun remplacement automatique.")
            val wrap = grid(context)
            ecrans.forEach { ecran ->
                val nom = ecran.name.ifBlank { "Écran ${ecran.index + 1}" }
                val badge = if (ecran.primary) " · principal" else ""
                LumeMenuChrome.addGridChild(wrap, choix(
                    nom + badge,
                    ecran.displayKind.label + (if (ecran.canKill) " · géré par Lume" else "") +
                        " · ${ecran.width} × ${ecran.height}",
                    ecran.index == ecranCourant,
                    hostActionsAllowed && displayActionsAllowed,
                ) { onEcran?.invoke(ecran) }, 92)
            }
            colonne.addView(wrap)
            aide("Si le jeu s'ouvre ailleurs, choisis ici l'écran sur lequel il apparaît.")
        } else {
            aide("Impossible de lister les écrans du PC pour l'instant.")
        }
        separateur()

        section("Diagnostic")
        colonne.addView(ligneEnvoiAuto(), margeBasse())
        colonne.addView(choix("Labo", "Teste la connexion, la manette et affiche le journal technique.", false) {
            onLabo?.invoke()
        }, margeBasse())
        finishSections()
        donnerLeFocus()
    }


    private fun finishSections() {
        // Children before the first title default to DISPLAY; each later child takes the tag of
        // the nearest title above it, and any tag that is not a SettingsSection is overwritten. In
        // the device-only page, the animation row after the orientation title becomes DISPLAY, and
        // the rows after Commandes tactiles become INPUT until Diagnostic.
        var current = SettingsSection.DISPLAY
        for (index in 2 until colonne.childCount) {
            val child = colonne.getChildAt(index)
            current = child.tag as? SettingsSection ?: current
            child.tag = current
        }
        // The device-only page has rows only in these three sections, so only their destinations
        // are added.
        val sections = if (deviceOnly) {
            listOf(SettingsSection.DISPLAY, SettingsSection.INPUT, SettingsSection.DIAGNOSTICS)
        } else SettingsSection.entries.filter { it != SettingsSection.OVERVIEW }
        sections.forEachIndexed { index, section ->
            val icon = when (section) {
                SettingsSection.QUALITY -> MenuGlyph.Kind.QUALITY
                SettingsSection.INPUT -> MenuGlyph.Kind.INPUT
                SettingsSection.DISPLAY -> MenuGlyph.Kind.DISPLAY
                SettingsSection.AUDIO -> MenuGlyph.Kind.AUDIO
                else -> MenuGlyph.Kind.STATS
            }
            // Inserted at index + 2 so the destinations keep list order right below the back
            // button. They are tagged OVERVIEW after the tagging loop, so they show only on the
            // overview.
            colonne.addView(destination(section.label, icon) { selectSection(section) }.apply { tag = SettingsSection.OVERVIEW }, index + 2, margeBasse())
        }
        filterSections()
    }

    private fun filterSections() {
        for (index in 2 until colonne.childCount) {
            val child = colonne.getChildAt(index)
            // GONE takes hidden rows out of layout and focus; the header and back button are never
            // touched.
            child.visibility = if (child.tag == selectedSection) View.VISIBLE else View.GONE
        }
    }

    /**
     * Builds a card row whose first child is the title TextView; the toggle rows rely on that
     * position to rewrite their title.
     */
    private fun choix(titre: String, detail: String, actif: Boolean, enabled: Boolean = true, action: () -> Unit) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(13), dp(16), dp(13))
        background = card(context, actif)
        addView(TextView(context).apply {
            text = titre; textSize = 16.5f
            setTextColor(if (actif) amberSoft else title)
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 2
        })
        if (detail.isNotBlank()) {
            addView(subtitle(context, detail).apply { setPadding(0, dp(4), 0, 0); maxLines = 3 })
        }
        // A disabled row gets no click listener, so its action can never run; it is also dimmed
        // and skipped by focus.
        if (enabled) {
            setOnClickListener { action() }
            LumeMenuChrome.focusable(this@SettingsPanel, this, if (actif) amber else indigo)
        } else {
            isClickable = false
            isFocusable = false
            alpha = 0.58f
        }
    }

    // Consentement à l'envoi automatique du journal technique.
    private fun ligneEnvoiAuto(): View {
        // The handler refers to the row it belongs to, so the variable is declared before the row
        // is assigned to it; it is set before any click can happen.
        var ligne: LinearLayout? = null
        ligne = choix(ligneEnvoiAutoLibelle(), "Journal technique seulement, jamais d'image, de frappe ou de fichier. Effacé après 30 jours.", ligneEnvoiAutoActif()) {
            // The stored consent is read again at each step instead of being kept locally, so the
            // row follows the persisted value.
            DiagConsentement.definirActif(context, !ligneEnvoiAutoActif())
            ligne!!.getChildAt(0).let { it as TextView }.apply {
                text = ligneEnvoiAutoLibelle()
                setTextColor(if (ligneEnvoiAutoActif()) amberSoft else title)
            }
            ligne!!.background = LumeMenuChrome.card(context, ligneEnvoiAutoActif())
            // Focus styling is applied again so its accent matches the new state.
            LumeMenuChrome.focusable(this, ligne!!, if (ligneEnvoiAutoActif()) LumeMenuChrome.amber else LumeMenuChrome.indigo)
        }
        return ligne
    }

    private fun ligneEnvoiAutoActif() = DiagConsentement.actif(context)

    private fun ligneEnvoiAutoLibelle() = if (ligneEnvoiAutoActif()) {
        "Envoi automatique : ACTIVÉ"
    } else {
        "Envoi automatique : COUPÉ"
    }

    private fun ligneOrientation(initial: AndroidOrientationMode): View {
        // Local copy of the mode, so the dialog preselects the latest choice when it is reopened.
        var mode = initial
        var ligne: LinearLayout? = null
        ligne = choix("Orientation : ${mode.label}", "Changer l'affichage local sans relancer la connexion ni modifier l'écran du PC.", false) {
            // The dialog lists every orientation mode and preselects the current one; Annuler only
            // closes it.
            val modes = AndroidOrientationMode.entries.toTypedArray()
            AlertDialog.Builder(context).setTitle("Orientation de l'appareil")
                .setSingleChoiceItems(modes.map { it.label }.toTypedArray(), modes.indexOf(mode)) { dialogue, index ->
                    mode = modes[index]; onOrientation?.invoke(mode)
                    (ligne!!.getChildAt(0) as TextView).text = "Orientation : ${mode.label}"
                    // Focus goes back to the row once the dialog closes.
                    dialogue.dismiss(); ligne!!.requestFocus()
                }.setNegativeButton("Annuler", null).show()
        }
        return ligne
    }

    // Préférence locale de réduction des animations.
    private fun ligneMouvement(): View {
        // Preference file lume, key ui_reduce_motion, default false, which means animations follow
        // the system.
        val preferences = context.getSharedPreferences("lume", Context.MODE_PRIVATE)
        var reduced = preferences.getBoolean("ui_reduce_motion", false)
        lateinit var ligne: LinearLayout
        ligne = choix(ligneMouvementTitle(reduced), "Préférence locale. Aucun changement du flux vidéo ou du son.", reduced) {
            reduced = !reduced
            // apply writes in the background; the row updates at once without waiting.
            preferences.edit().putBoolean("ui_reduce_motion", reduced).apply()
            (ligne.getChildAt(0) as TextView).text = ligneMouvementTitle(reduced)
            ligne.background = card(context, reduced)
        }
        return ligne
    }

    private fun ligneMuet(initial: Boolean): View {
        var muet = initial
        var ligne: LinearLayout? = null
        ligne = choix(ligneMuetTitle(muet), "Mute local uniquement : le jeu sur le PC continue à produire du son. Le volume Android n’est pas modifié.", muet) {
            // The row flips its own state first and then reports it; nothing here waits for
            // confirmation.
            muet = !muet
            ligne!!.getChildAt(0).let { it as TextView }.text = ligneMuetTitle(muet)
            ligne!!.background = card(context, muet)
            onMuet?.invoke(muet)
        }
        return ligne
    }

    private fun ligneHaptique(initial: Boolean): View {
        var actif = initial
        var ligne: LinearLayout? = null
        ligne = choix(
            ligneHaptiqueLibelle(actif),
            "Confirme immédiatement les boutons, gâchettes et changements de direction.",
            actif,
        ) {
            // Same order as the mute row: local flip, title and background, then the callback.
            actif = !actif
            ligne!!.getChildAt(0).let { it as TextView }.text = ligneHaptiqueLibelle(actif)
            ligne!!.background = card(context, actif)
            onHaptique?.invoke(actif)
        }
        return ligne
    }

    private fun section(value: String) {
        colonne.addView(TextView(context).apply {
            // The section is chosen by exact title text, so renaming a title passed to section()
            // moves it to another section. Unlisted titles, such as Diagnostic and Dépannage, go
            // to DIAGNOSTICS.
            tag = when (value) {
                "Format de l'image", "Écran diffusé" -> SettingsSection.DISPLAY
                "Qualité de l'image", "Utilisation de cette session" -> SettingsSection.QUALITY
                "Son du PC", "Cette session" -> SettingsSection.AUDIO
                "Commandes tactiles" -> SettingsSection.INPUT
                "Orientation de l'appareil" -> SettingsSection.DISPLAY
                else -> SettingsSection.DIAGNOSTICS
            }
            text = value
            textSize = 13f
            letterSpacing = 0.04f
            setTextColor(amberSoft)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dp(6), dp(8), 0, dp(12))
        })
    }

    /**
     * A when expression without else, so every usage constant must have a text here.
     */
    private fun usageDetail(usage: NativeSessionUsage): String = when (usage) {
        NativeSessionUsage.GAME -> "Manette et latence de commande prioritaires."
        NativeSessionUsage.DESKTOP -> "Clic, clavier et lecture du texte."
        NativeSessionUsage.SECOND_SCREEN -> "Extension Windows tactile et stable."
        NativeSessionUsage.FILM -> "Image et son, commandes discrètes."
        NativeSessionUsage.VM -> "Contrôle bureautique d'une machine virtuelle."
        NativeSessionUsage.DIAGNOSTIC -> "Réservé au Labo, jamais mémorisé."
    }

    private fun aide(value: String) {
        colonne.addView(TextView(context).apply {
            // Small tertiary-colour text that inherits the section of the title above it.
            text = value; textSize = 12f; setTextColor(tertiary)
            gravity = Gravity.START
            setLineSpacing(dp(2).toFloat(), 1f)
            setPadding(dp(6), dp(8), dp(6), dp(4))
        })
    }

    private fun separateur() {
        colonne.addView(View(context).apply {
            // Faint 1 dp rule; an alpha of 24 out of 255 keeps it barely visible.
            setBackgroundColor(Color.argb(24, 154, 154, 176))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
            topMargin = dp(18); bottomMargin = dp(18)
        })
    }

    /**
     * Returns a new LayoutParams on each call, so no two views share one instance.
     */
    private fun margeBasse() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = dp(9) }

    fun donnerLeFocus() {
        // Lets the shared chrome helper choose where focus lands within the whole column.
        LumeMenuChrome.restoreFocus(this, colonne)
    }

    /**
     * Depth-first search that checks the view itself first, then its children in order; it returns
     * null when none is focusable.
     */
    private fun trouverFocusable(vue: View): View? {
        if (vue.isFocusable) return vue
        if (vue is ViewGroup) {
            for (i in 0 until vue.childCount) {
                val trouve = trouverFocusable(vue.getChildAt(i))
                if (trouve != null) return trouve
            }
        }
        return null
    }

    private fun dp(v: Int) = LumeMenuChrome.dp(context, v)
    private fun button(label: String, action: () -> Unit) = LumeMenuChrome.button(this, label, action = action)
    private fun destination(label: String, glyph: MenuGlyph.Kind, action: () -> Unit) = LumeMenuChrome.destination(this, label, glyph, action = action)

    // Row titles, also read by the row handlers (MuetRowToggle, HaptiqueRowToggle, MouvementRowToggle).
    companion object {
        // Plain text builders that need no panel instance.
        fun ligneMouvementTitle(reduced: Boolean) =
            "Animations : ${if (reduced) "réduites" else "selon le système"}"
        fun ligneMuetTitle(muet: Boolean) =
            if (muet) "Rétablir le son" else "Couper le son"
        fun ligneHaptiqueLibelle(actif: Boolean) =
            if (actif) "Retour haptique : ACTIVÉ" else "Retour haptique : COUPÉ"
        // BooleanRef overloads read element and reuse the Boolean versions, so both give the same
        // text.
        fun ligneMouvementTitle(reduced: Ref.BooleanRef) = ligneMouvementTitle(reduced.element)
        fun ligneMuetTitle(muet: Ref.BooleanRef) = ligneMuetTitle(muet.element)
        fun ligneHaptiqueLibelle(actif: Ref.BooleanRef) = ligneHaptiqueLibelle(actif.element)
    }
}
