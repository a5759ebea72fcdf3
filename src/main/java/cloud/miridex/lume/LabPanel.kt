/*
 * Builds a scrollable diagnostic panel as one vertical column. afficher() empties this column and
 * rebuilds it entirely from the panel's public fields each time it is called, and nothing is shown
 * until a caller invokes it. The owner fills those fields and sets the callback properties. The
 * panel only reads the fields, and calls the callbacks back when a button, switch or cyclic choice
 * is used. The cyclic choices and the gamepad tester's start/stop button change state and call
 * afficher() themselves, and a tester assigned to testeur triggers the same rebuild whenever it
 * changes. Helper builders create the buttons, switches, spacers and framed text blocks, and every
 * button made by bouton() is reachable by directional focus navigation.
 */
package cloud.miridex.lume

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * Panneau « Labo » : rassemble les outils de diagnostic et de test. La version
 * installée, le journal de l'appareil avec un bouton « Copier », la préparation
 * du rapport de diagnostic, et le test de la manette.
 */
class LabPanel(context: Context) : ScrollView(context) {
    /**
     * Single child of the scroll view. afficher() removes every row and adds new ones, so any view
     * captured by a click handler from an earlier rebuild is detached once the panel is rebuilt.
     */
    private val colonne = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(20))
    }

    /**
     * Called from the « Retour » button at the bottom; the panel itself does nothing else on that
     * press.
     */
    var onFermer: (() -> Unit)? = null
    /**
     * Receives a status reporter. Each String passed to it replaces the text of the report status
     * line made in the same rebuild. Those messages are not stored, so the next afficher() shows
     * the default hint again.
     */
    var onEnvoyer: ((((String) -> Unit)) -> Unit)? = null
    /**
     * Receives a callback that takes the result lines of the connection test. The panel keeps
     * those lines in dernierTest and shows them joined by newlines.
     */
    var onTester: ((((List<String>) -> Unit)) -> Unit)? = null

    /** Lance la campagne de mesures de latence. */
    var onLatencyCampaignStart: (() -> Unit)? = null
    /** Arrête la campagne. */
    var onLatencyCampaignStop: (() -> Unit)? = null
    /** Soumet une mesure photo, en millisecondes. */
    var onLatencyEvidenceSubmit: ((Double) -> Unit)? = null
    var onCampaignReports: (() -> Unit)? = null
    var onMatteo7Start: (() -> Unit)? = null
    /**
     * The four latency fields are read only while afficher() runs, so after changing them the
     * owner must call afficher() again to show the new text.
     */
    var latencyCampaignStatus: String = "Prête"
    /**
     * When non-null, a numeric entry and a save button labelled with this value are added under
     * the campaign window text. When null, neither appears.
     */
    var latencyEvidenceSlot: String? = null
    var latencyEvidencePhase: String = ""
    var latencyEvidenceProgress: String = "Début — · Milieu — · Fin —"
    /** Compare 60→30 img/s pour voir si le goulot est le décodage. */
    var onSequenceFps: (() -> Unit)? = null
    /**
     * Initial state of the Lume Auto switch. The switch writes the user's choice back here before
     * calling onLumeAutoChange, so a later rebuild keeps it.
     */
    var lumeAutoEnabled: Boolean = false
    var onLumeAutoChange: ((Boolean) -> Unit)? = null
    var onLumeAutoClear: (() -> Unit)? = null
    var penInputEnabled: Boolean = false
    var onPenInputChange: ((Boolean) -> Unit)? = null


    var audioDiagnosticsEnabled: Boolean = false
    var onAudioDiagnostics: ((Boolean) -> Unit)? = null
    /**
     * When null, the HDR section shows a fixed hint instead of summary().
     */
    var agentHdrDiagnostic: AgentHdrDiagnostic? = null
    /** Profil audio : auto, équilibré mobile ou jeu. */
    var audioJitterPreference: String = "auto"
    var onAudioJitterChange: ((String) -> Unit)? = null
    /** Renouvellement automatique de la session. */
    var sessionRefreshEnabled: Boolean = false
    var onSessionRefresh: ((Boolean) -> Unit)? = null
    /** N'utilise que les serveurs ICE de Discovery. */
    var discoveryIceOnlyEnabled: Boolean = false
    var onDiscoveryIceOnly: ((Boolean) -> Unit)? = null

    /** Préférences d'essai de pipeline, appliquées à la prochaine session. */
    var encoderPreference: String = "auto"
    var codecPreference: String = "auto"
    var transportPreference: String = "auto"
    var onPipelineChange: ((String, String, String) -> Unit)? = null
    var onResetStreaming: (() -> Unit)? = null


    /** Testeur de manette ; chacun de ses changements redessine le panneau. */
    var testeur: TesteurManette? = null
        set(valeur) {
            // The new tester gets a change callback that rebuilds the whole panel, so every tester
            // event redraws all sections. Assigning null only clears the field.
            field = valeur
            valeur?.onChangement = { afficher() }
        }

    /** Résultat du dernier test de connexion. */
    private var dernierTest: List<String> = emptyList()

    /**
     * The column is attached once here; afficher() must still be called before any row appears.
     */
    init {
        setBackgroundColor(Color.parseColor("#EE080716"))
        addView(colonne)
        // Stretches the column to at least the scroll view's height when the content is shorter.
        isFillViewport = true
    }

    /**
     * Rebuilds every row in a fixed order. The crash section is added only when a stored crash or
     * system stop exists, and the gamepad section only when testeur is set. Each call reads the
     * current field values and creates fresh views and listeners.
     */
    fun afficher() {
        colonne.removeAllViews()
        colonne.addView(TextView(context).apply {
            text = "Labo"; textSize = 26f; setTextColor(Color.parseColor("#f59e0b"))
            setPadding(0, 0, 0, dp(4))
        })
        colonne.addView(TextView(context).apply {
            text = "De quoi diagnostiquer sans PC ni câble."
            textSize = 13f; setTextColor(Color.parseColor("#9a9ab0"))
            setPadding(0, 0, 0, dp(16))
        })

        section("Test de connexion")
        val zoneTest = TextView(context).apply {
            // Shows the last completed result, which lives in dernierTest, so the result survives
            // rebuilds.
            text = if (dernierTest.isEmpty()) "Pas encore lancé." else dernierTest.joinToString("\n")
            textSize = 13f; setTypeface(Typeface.MONOSPACE); setTextColor(Color.parseColor("#c9c9d6"))
            setPadding(dp(14), dp(12), dp(14), dp(12)); background = cadre()
        }
        colonne.addView(zoneTest)
        colonne.addView(espace(9))
        colonne.addView(bouton("Lancer le test", primaire = true) {
            // Placeholder until onTester calls back. If the panel is rebuilt before that, this
            // view is detached and only the stored dernierTest shows the result afterwards.
            zoneTest.text = "Test en cours…"
            onTester?.invoke { resultat -> dernierTest = resultat; zoneTest.text = resultat.joinToString("\n") }
        })

        section("Comparer 60 vs 30 img/s")
        colonne.addView(TextView(context).apply {
            text = "Enchaîne 60→30→60→30→60 img/s sur LA MÊME connexion (2 min 30). " +
                "Laisse une scène en MOUVEMENT et ne touche à rien. Sert à savoir si " +
                "les saccades viennent du budget de décodage."
            textSize = 12f; setTextColor(Color.parseColor("#9a9aa8"))
            setPadding(dp(14), dp(4), dp(14), dp(10))
        })
        colonne.addView(bouton("Lancer la séquence fps", primaire = false) {
            onSequenceFps?.invoke()
        })

        section("Campagne pacer B/A/B · endurance 3 h")
        colonne.addView(TextView(context).apply {
            text = "Même appareil et même réseau : B1 ×1,2 → A ×1,5 → B2 ×1,2, 60 min par bloc " +
                "(3 h au total), relais TURN/UDP, HEVC 60 fps, 8 Mbit/s, audio OFF. Une connexion " +
                "WebRTC neuve est créée entre les blocs. Chaque bloc est découpé en 12 tranches " +
                "de 5 min pour mesurer la dérive. Les 3 mesures photo sont facultatives et servent " +
                "seulement à la latence verre-à-verre absolue."
            textSize = 12f; setTextColor(Color.parseColor("#9a9aa8"))
            setPadding(dp(14), dp(4), dp(14), dp(8))
        })
        colonne.addView(TextView(context).apply {
            // Shows the status as read during this rebuild; the text does not change until
            // afficher() runs again.
            text = "État : $latencyCampaignStatus"; textSize = 12f
            setTypeface(Typeface.MONOSPACE); setTextColor(Color.parseColor("#c9c9d6"))
            setPadding(dp(14), dp(10), dp(14), dp(10)); background = cadre()
        })
        colonne.addView(espace(9))
        colonne.addView(bouton("Lancer la campagne B/A/B", primaire = true) {
            onLatencyCampaignStart?.invoke()
        })
        colonne.addView(bouton("Test Mattéo 7 · MF · 10 min", primaire = true) {
            onMatteo7Start?.invoke()
        })
        colonne.addView(bouton("Mes rapports de tests", primaire = false) {
            onCampaignReports?.invoke()
        })
        colonne.addView(espace(7))
        colonne.addView(bouton("Arrêter la campagne", primaire = false) {
            onLatencyCampaignStop?.invoke()
        })
        colonne.addView(TextView(context).apply {
            text = "Fenêtre : $latencyEvidencePhase\n$latencyEvidenceProgress"
            textSize = 12f; setTextColor(Color.parseColor("#c9c9d6"))
            setPadding(dp(14), dp(10), dp(14), dp(6))
        })
        // The slot value both gates these two rows and names the measurement in the button label.
        latencyEvidenceSlot?.let { slot ->
            val entree = EditText(context).apply {
                hint = "Écart photo en ms (ex. 120)"
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                setSingleLine(true)
            }
            colonne.addView(entree)
            colonne.addView(bouton("Enregistrer la mesure $slot", primaire = false) {
                // Accepts a comma as the decimal separator: "120,5" becomes "120.5" and parses to
                // 120.5. Empty or non-numeric text gives null.
                val millisecondes = entree.text.toString().replace(',', '.').toDoubleOrNull()
                // Null and negative values stop here with a toast. Zero is accepted and passed on.
                if (millisecondes == null || millisecondes < 0) {
                    Toast.makeText(context, "Saisis un nombre de millisecondes", Toast.LENGTH_SHORT).show()
                } else {
                    onLatencyEvidenceSubmit?.invoke(millisecondes)
                }
            })
        }

        section("Pipeline vidéo (prochaine session)")
        colonne.addView(TextView(context).apply {
            text = "Auto n'envoie aucun override : le comportement normal reste inchangé. Les " +
                "options expérimentales exigent l'autorisation de Helio et peuvent être refusées. " +
                "Reviens aux choix Auto si un ancien essai bloque une session normale."
            textSize = 12f; setTextColor(Color.parseColor("#9a9aa8"))
            setPadding(dp(14), dp(4), dp(14), dp(8))
        })
        // Each press cycles to the next encoder, reports all three preferences, then rebuilds the
        // panel so the label shows the new choice.
        colonne.addView(choix("Encodeur", encoderPreference, ENCODEURS) {
            encoderPreference = it
        })
        colonne.addView(espace(7))
        // Only invokes onResetStreaming. This panel does not reset the three preference fields
        // itself, so the labels show Auto only after the owner updates them and calls afficher().
        colonne.addView(bouton("Revenir aux choix de diffusion Auto", primaire = false) {
            onResetStreaming?.invoke()
        })
        colonne.addView(espace(7))
        colonne.addView(choix("Codec", codecPreference, CODECS) {
            codecPreference = it
        })
        colonne.addView(TextView(context).apply {
            // The same CodecSupport.av1 flag picks both the message and its green or orange
            // colour.
            text = if (CodecSupport.av1)
                "AV1 prêt sur cet appareil : décodeur matériel détecté."
            else
                "AV1 indisponible sur cet appareil : le test retombera sur HEVC."
            textSize = 11.5f
            setTextColor(Color.parseColor(if (CodecSupport.av1) "#66d99b" else "#f0a24a"))
            setPadding(dp(14), dp(7), dp(14), dp(2))
        })
        colonne.addView(espace(7))
        colonne.addView(choix("Transport", transportPreference, TRANSPORTS) {
            transportPreference = it
        })
        colonne.addView(TextView(context).apply {
            text = "WebSocket, WebTransport/QUIC, SRT, RTP brut et MoQ sont catalogués mais " +
                "non sélectionnables dans l'APK : ce lecteur natif ne sait aujourd'hui lire " +
                "que WebRTC."
            textSize = 11f; setTextColor(Color.parseColor("#6f6f88"))
            setPadding(dp(14), dp(8), dp(14), dp(4))
        })

        section("Diagnostic HDR Helio")
        colonne.addView(TextView(context).apply {
            // Falls back to the fixed hint only when no diagnostic object is set.
            text = agentHdrDiagnostic?.summary()
                ?: "Aucun agent_info.hdr reçu. Active les gates HDR puis lance une session."
            textSize = 12f; setTextColor(Color.parseColor("#c9c9d6"))
            setPadding(dp(14), dp(8), dp(14), dp(10)); background = cadre()
        })

        section("Diagnostic du son")
        colonne.addView(TextView(context).apply {
            text = "Mesure le niveau réel avant Opus sur Helio et après décodage sur Android. À activer seulement pour un essai : le changement prend effet au prochain redémarrage de Lume."
            textSize = 12f; setTextColor(Color.parseColor("#9a9aa8"))
            setPadding(dp(14), dp(4), dp(14), dp(6))
        })
        // Each switch writes its field first, so the next rebuild keeps the checked state, then
        // notifies the owner.
        colonne.addView(interrupteur(
            libelle = "Mesurer le RMS audio",
            initial = audioDiagnosticsEnabled,
        ) { actif ->
            audioDiagnosticsEnabled = actif
            onAudioDiagnostics?.invoke(actif)
        })
        colonne.addView(espace(7))
        // Built with choixIndependant, so a press reports only through onAudioJitterChange and
        // never through onPipelineChange.
        colonne.addView(choixIndependant("Tampon audio", audioJitterPreference, AUDIO_JITTER_PROFILES) { choix ->
            audioJitterPreference = choix
            onAudioJitterChange?.invoke(choix)
        })
        colonne.addView(TextView(context).apply {
            text = "Auto conserve exactement libwebrtc. Équilibré et Jeu sont des essais NetEq actifs à partir de la prochaine connexion, jusqu'au retour manuel sur Auto. Aucun réglage flotte n'est modifié."
            textSize = 11f; setTextColor(Color.parseColor("#6f6f88"))
            setPadding(dp(14), dp(7), dp(14), dp(2))
        })

        section("Recette réseau et session")
        colonne.addView(TextView(context).apply {
            text = "Ces options restent désactivées par défaut. Active-les seulement pour un essai ; le changement prend effet au prochain redémarrage de Lume."
            textSize = 12f; setTextColor(Color.parseColor("#9a9aa8"))
            setPadding(dp(14), dp(4), dp(14), dp(6))
        })
        colonne.addView(interrupteur(
            libelle = "Renouveler automatiquement la session",
            initial = sessionRefreshEnabled,
        ) { actif ->
            sessionRefreshEnabled = actif
            onSessionRefresh?.invoke(actif)
        })
        colonne.addView(interrupteur(
            libelle = "Utiliser uniquement les serveurs ICE de Discovery",
            initial = discoveryIceOnlyEnabled,
        ) { actif ->
            discoveryIceOnlyEnabled = actif
            onDiscoveryIceOnly?.invoke(actif)
        })

        section("Lume Auto (preuves uniquement)")
        colonne.addView(TextView(context).apply {
            text = "OFF par défaut. Rejoue uniquement un pipeline déjà prouvé pour ce PC, ce " +
                "pilote, cette version Helio et cet appareil exacts. Aucun test ni profil " +
                "n'est créé automatiquement. Tout choix manuel du Labo reste prioritaire."
            textSize = 12f; setTextColor(Color.parseColor("#9a9aa8"))
            setPadding(dp(14), dp(4), dp(14), dp(8))
        })
        colonne.addView(interrupteur("Activer Lume Auto", lumeAutoEnabled) {
            lumeAutoEnabled = it
            onLumeAutoChange?.invoke(it)
        })
        colonne.addView(espace(7))
        colonne.addView(bouton("Effacer les profils Lume Auto") { onLumeAutoClear?.invoke() })

        section("Stylet Windows Ink (recette)")
        colonne.addView(TextView(context).apply {
            text = "OFF par défaut. Envoie pression, inclinaison, bouton latéral et gomme sans les convertir en souris. Helio doit aussi démarrer avec LUME_PEN_INPUT=1."
            textSize = 12f; setTextColor(Color.parseColor("#9a9aa8"))
            setPadding(dp(14), dp(4), dp(14), dp(8))
        })
        colonne.addView(interrupteur("Activer le stylet natif", penInputEnabled) {
            penInputEnabled = it
            onPenInputChange?.invoke(it)
        })

        section("Version installée")
        // Reads this app's own package information; flags 0 asks for no extra data.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28. Older devices use the deprecated int
        // versionCode, widened to Long.
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        colonne.addView(TextView(context).apply {
            text = "${info.versionName}\ncode $code · Android ${Build.VERSION.RELEASE} · ${Build.MODEL}"
            textSize = 13f; setTypeface(Typeface.MONOSPACE)
            setTextColor(Color.parseColor("#c9c9d6"))
            setPadding(dp(14), dp(12), dp(14), dp(12)); background = cadre()
        })

        // Affiche le dernier plantage connu et permet de le copier.
        val plantage = CrashReport.dernierPlantage(context)
        val arretSysteme = CrashReport.dernierArretSysteme(context)
        // The section appears when either record exists.
        if (plantage != null || arretSysteme != null) {
            section("Dernier plantage")
            colonne.addView(TextView(context).apply {
                // The app's crash record takes precedence on screen. The system stop is shown only
                // when there is no crash record, and the !! holds because the condition above
                // guarantees that one of the two is non-null.
                text = plantage ?: arretSysteme!!
                textSize = 11f; setTypeface(Typeface.MONOSPACE)
                setTextColor(Color.parseColor("#f59e0b"))
                setPadding(dp(12), dp(10), dp(12), dp(10)); background = cadre()
            })
            colonne.addView(espace(9))
            colonne.addView(bouton("Copier le plantage", primaire = false) {
                // The copy holds both records when both exist, joined by a marker line.
                // listOfNotNull drops the missing one, so a single record is copied without any
                // separator.
                val rapport = listOfNotNull(plantage, arretSysteme)
                    .joinToString("\n\n--- vu par Android ---\n")
                val presse = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                presse.setPrimaryClip(ClipData.newPlainText("plantage Lume", rapport))
                Toast.makeText(context, "Plantage copié.", Toast.LENGTH_SHORT).show()
            })
        }

        // Le journal : les 120 dernières lignes affichées, tout le journal copié.
        section("Journal de l'appareil")
        // Snapshot taken once for display during this rebuild.
        val lignes = DiagLog.snapshot()
        colonne.addView(TextView(context).apply {
            text = if (lignes.isEmpty()) "Journal vide." else lignes.takeLast(120).joinToString("\n")
            textSize = 11f; setTypeface(Typeface.MONOSPACE)
            setTextColor(Color.parseColor("#9a9ab0"))
            setPadding(dp(12), dp(10), dp(12), dp(10)); background = cadre()
        })
        colonne.addView(espace(9))
        colonne.addView(bouton("Copier le journal", primaire = false) {
            // Takes a fresh snapshot at click time, so the copy holds the whole log, including
            // lines logged after the rebuild.
            val copie = DiagLog.snapshot()
            val texte = copie.joinToString("\n")
            // isBlank also catches a log whose lines are all empty, which the display branch above
            // would not treat as empty.
            if (texte.isBlank()) {
                Toast.makeText(context, "Rien à copier.", Toast.LENGTH_SHORT).show()
            } else {
                val presse = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                presse.setPrimaryClip(ClipData.newPlainText("journal Lume", texte))
                // The count is the size of the copied snapshot, not the 120 lines displayed.
                Toast.makeText(context, "${copie.size} lignes copiées.", Toast.LENGTH_SHORT).show()
            }
        })

        section("Rapport de diagnostic")
        val etat = TextView(context).apply {
            text = "Consulte les catégories et l’aperçu avant de choisir de conserver, exporter ou envoyer."
            textSize = 12f; setTextColor(Color.parseColor("#6f6f88"))
            setPadding(0, 0, 0, dp(8))
        }
        colonne.addView(etat)
        colonne.addView(bouton("Préparer un rapport", primaire = false) {
            etat.text = "Préparation de l’aperçu local…"
            // Every message from the owner overwrites etat's text; only the latest one stays
            // visible.
            onEnvoyer?.invoke { msg -> etat.text = msg }
        })

        // Adds nothing when no tester is set.
        sectionManette()

        colonne.addView(espace(16))
        colonne.addView(bouton("Retour", primaire = true) { onFermer?.invoke() })
    }

    /** Testeur de manette : commencer, voir le bouton reconnu en grand, terminer. */
    private fun sectionManette() {
        // Without a tester the whole section is skipped.
        val t = testeur ?: return
        section("Tester ma manette")
        colonne.addView(TextView(context).apply {
            text = t.libelleManette()
            textSize = 12f; setTypeface(Typeface.MONOSPACE)
            setTextColor(Color.parseColor("#6f6f88"))
            setPadding(0, 0, 0, dp(8))
        })
        val affichage = TextView(context).apply {
            // Armed, the recognised button is shown large and bold through grosseLigne; idle, a
            // small instruction is shown instead.
            text = if (t.arme) t.grosseLigne else "Appuie sur « Commencer » puis sur un bouton."
            textSize = if (t.arme) 32f else 14f
            setTypeface(if (t.arme) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
            setTextColor(Color.parseColor(if (t.arme) "#e8e8f0" else "#9a9ab0"))
            setPadding(dp(14), dp(16), dp(14), dp(16)); background = cadre()
        }
        colonne.addView(affichage)

        // Détail et axes : visibles seulement pendant le test, s'il y a quelque chose à montrer.
        colonne.addView(espace(9))
        val detail = TextView(context).apply {
            // Keeps only the non-empty parts and separates them with a blank line.
            text = listOf(t.detail, t.axes).filter { it.isNotEmpty() }.joinToString("\n\n")
            textSize = 12f; setTypeface(Typeface.MONOSPACE)
            setTextColor(Color.parseColor("#9a9ab0"))
            // Hidden when the test is idle or when both detail and axes are empty.
            visibility = if (t.arme && (t.detail.isNotEmpty() || t.axes.isNotEmpty())) View.VISIBLE else View.GONE
            setPadding(dp(14), dp(10), dp(14), dp(10)); background = cadre()
        }
        colonne.addView(detail)

        colonne.addView(espace(9))
        colonne.addView(bouton(if (t.arme) "Arrêter le test" else "Commencer le test", primaire = false) {
            // Toggles the tester, then rebuilds so the label, the large text and the detail block
            // all reflect the new state.
            if (t.arme) t.desarmer() else t.armer()
            afficher()
        })

        colonne.addView(espace(12))
        colonne.addView(TextView(context).apply {
            text = "Si le bouton reconnu n'est pas celui que tu as pressé, coche ici. " +
                "Beaucoup de manettes sans marque intervertissent ces paires."
            textSize = 12f; setTextColor(Color.parseColor("#6f6f88"))
            setPadding(0, 0, 0, dp(6))
        })
        // These switches call the tester directly and do not call afficher() themselves.
        colonne.addView(interrupteur("Échanger A et B", t.reglage.echangerAB) { t.basculerAB(it) })
        colonne.addView(interrupteur("Échanger X et Y", t.reglage.echangerXY) { t.basculerXY(it) })
    }

    /**
     * Builds a labelled switch whose initial state comes from the caller.
     */
    private fun interrupteur(libelle: String, initial: Boolean, réagir: (Boolean) -> Unit) =
        Switch(context).apply {
            text = libelle
            textSize = 15f
            isChecked = initial
            setTextColor(Color.parseColor("#e8e8f0"))
            setPadding(dp(4), dp(8), dp(4), dp(8))
            // The listener is set after isChecked, so the initial value never fires réagir.
            // Rebuilding the panel therefore recreates switches without reporting a change.
            setOnCheckedChangeListener { _, coche -> réagir(coche) }
        }

    /**
     * Bouton cyclique : chaque appui passe à l'option suivante et
     * signale le nouveau pipeline.
     */
    private fun choix(
        libelle: String,
        valeur: String,
        options: List<Pair<String, String>>,
        reagir: (String) -> Unit,
    ): View {
        // An unknown or outdated stored value falls back to index 0, so the label shows the first
        // option. The options list must not be empty, because options[index] is read.
        val index = options.indexOfFirst { it.first == valeur }.coerceAtLeast(0)
        return bouton("$libelle : ${options[index].second}", primaire = false) {
            // The index wraps at the end of the list: "av1" at index 3 of CODECS gives (3 + 1) % 4
            // = 0, which is "auto".
            val suivante = options[(index + 1) % options.size].first
            reagir(suivante)
            // reagir has already updated one preference field, so the three values sent include
            // the new choice.
            onPipelineChange?.invoke(encoderPreference, codecPreference, transportPreference)
            afficher()
        }
    }

    /**
     * Same cycle as choix, but it leaves onPipelineChange alone; the caller's reagir must notify
     * the owner itself.
     */
    private fun choixIndependant(
        libelle: String,
        valeur: String,
        options: List<Pair<String, String>>,
        reagir: (String) -> Unit,
    ): View {
        val index = options.indexOfFirst { it.first == valeur }.coerceAtLeast(0)
        return bouton("$libelle : ${options[index].second}", primaire = false) {
            reagir(options[(index + 1) % options.size].first)
            afficher()
        }
    }

    /**
     * Rounded, bordered frame. Each call creates a new drawable, so no two views share one.
     */
    private fun cadre() = GradientDrawable().apply {
        cornerRadius = dp(12).toFloat(); setColor(Color.parseColor("#141327"))
        setStroke(dp(1), Color.parseColor("#22203f"))
    }

    /**
     * Vertical spacer: the width is match_parent (-1), and the argument is in dp despite its name,
     * converted by dp().
     */
    private fun espace(px: Int) = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(-1, dp(px))
    }

    /**
     * Section heading; its top padding separates it from the rows of the previous section.
     */
    private fun section(titre: String) {
        colonne.addView(TextView(context).apply {
            text = titre; textSize = 15f; setTextColor(Color.parseColor("#9a9ab0"))
            setPadding(0, dp(18), 0, dp(8))
        })
    }

    /**
     * Builds a full-width clickable TextView styled as a button. A primary button has an amber
     * fill, dark text and no border. Any other button has a dark fill, light text and a 1 dp
     * indigo border.
     */
    private fun bouton(libelle: String, primaire: Boolean = false, action: () -> Unit) =
        TextView(context).apply {
            text = libelle; textSize = 16f; gravity = Gravity.CENTER
            setPadding(dp(16), dp(14), dp(16), dp(14))
            setTextColor(Color.parseColor(if (primaire) "#0b0a1f" else "#f2f2f7"))
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(Color.parseColor(if (primaire) "#f59e0b" else "#1a174a"))
                if (!primaire) setStroke(dp(1), Color.parseColor("#312e81"))
            }
            // -1 is match_parent for the width and -2 is wrap_content for the height.
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            setOnClickListener { action() }
            rendreNavigable(this, background as GradientDrawable)
        }

    /**
     * Rend la vue focalisable et épaissit son cadre quand elle a le focus.
     */
    protected fun rendreNavigable(vue: View, fondNormal: GradientDrawable) {
        // Focusable for keys but not in touch mode: a tap clicks without taking focus, while D-pad
        // or gamepad navigation can still move focus here.
        vue.isFocusable = true
        vue.isFocusableInTouchMode = false
        // On each focus change, the listener reads the view's current background and restyles it
        // only if it is a GradientDrawable: 3 dp amber when focused, 1 dp indigo otherwise. The
        // scroll request is posted so that it uses the view's laid-out width and height.
        vue.setOnFocusChangeListener { _, aLeFocus ->
            (vue.background as? GradientDrawable)?.setStroke(
                dp(if (aLeFocus) 3 else 1),
                Color.parseColor(if (aLeFocus) "#f59e0b" else "#312e81"),
            )
            // Amener le widget dans la zone visible si la colonne défile.
            if (aLeFocus) vue.post { requestChildRectangleOnScreen(vue, Rect(0, 0, vue.width, vue.height), false) }
        }
    }

    /** Donne le focus au premier élément focalisable. */
    fun donnerLeFocus() {
        // Posted so that it runs after the current rebuild has been laid out. Only direct children
        // of the column are searched, in order, and nothing happens if none is focusable.
        post { colonne.children().firstOrNull { it.isFocusable }?.requestFocus() }
    }

    /**
     * Lists the direct children in layout order; nested views are not included.
     */
    private fun LinearLayout.children(): List<View> = (0 until childCount).map { getChildAt(it) }

    /**
     * Scales by screen density and truncates: dp(20) at density 2.75 gives 55 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * In each list, the first value is the key stored in the preference fields and passed to
     * callbacks, and the second is the label shown. List order sets the cycling order.
     */
    companion object {
        private val ENCODEURS = listOf(
            "auto" to "Auto (flotte)",
            "inprocess" to "In-process GPU (AMF/NVENC)",
            "ffmpeg" to "FFmpeg GPU auto",
            "ffmpeg_amf" to "FFmpeg AMD AMF",
            "ffmpeg_nvenc" to "FFmpeg NVIDIA NVENC",
            "ffmpeg_qsv" to "FFmpeg Intel QSV",
            "ffmpeg_mf" to "Media Foundation Windows",
            "software" to "OpenH264 logiciel",
        )
        private val CODECS = listOf(
            "auto" to "Auto matériel",
            "h264" to "H.264 / AVC",
            "hevc" to "HEVC / H.265",
            "av1" to "AV1 (si décodé matériellement)",
        )
        private val TRANSPORTS = listOf(
            "auto" to "WebRTC auto",
            "direct" to "WebRTC direct uniquement",
            "relay" to "WebRTC TURN uniquement",
        )

        // Cycles auto → mobile_12 → game_6 → auto; each key reaches the owner through
        // onAudioJitterChange.
        private val AUDIO_JITTER_PROFILES = listOf(
            "auto" to "Auto (flotte)",
            "mobile_12" to "Équilibré · 12 paquets",
            "game_6" to "Jeu · 6 paquets",
        )
    }
}
