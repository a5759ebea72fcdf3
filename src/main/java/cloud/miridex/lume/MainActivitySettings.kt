package cloud.miridex.lume

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

// Réglages de la session (qualité, son, écran, orientation), réglages de l'appareil et écran
// virtuel : les membres de l'activité que les panneaux et leurs rappels appellent.

// ---------------------------------------------------------------------------------------------
// Feuille de réglages

/**
 * Ouvre la feuille de réglages, sur une section ou sur le sommaire. Sans session, seuls les
 * réglages de l'appareil sont proposés ; en session, les écrans et sorties audio du PC sont lus
 * d'abord (chargerReglages), la feuille montrant l'attente.
 */
internal fun MainActivity.ouvrirReglages(section: SettingsSection? = null) {
    reglages.openAt(section ?: SettingsSection.OVERVIEW)
    val cible = target
    val engine = session
    if (cible == null || engine == null) {
        // Une lecture encore en cours pour une session passée ne doit plus remplir la feuille.
        settingsLoadGeneration += 1
        reglages.afficherAppareil(orientationMode, touchpad.haptique)
        reglages.visibility = View.VISIBLE
        settingsFrame?.bringToFront()
        return
    }
    val generation = ++settingsLoadGeneration
    val sourceGeneration = sessionUiGeneration
    reglages.afficherChargement()
    reglages.visibility = View.VISIBLE
    settingsFrame?.bringToFront()
    lifecycleScope.launch { chargerReglages(cible, generation, engine, sourceGeneration) }
}

/** Ferme la feuille : retour au panneau utilitaire s'il l'a ouverte, sinon au menu de la session. */
internal fun MainActivity.fermerReglages() {
    // Une lecture en cours n'affichera plus la feuille.
    settingsLoadGeneration += 1
    reglages.visibility = View.GONE
    if (settingsReturnToUtility) {
        settingsReturnToUtility = false
        accountHelp.visibility = View.VISIBLE
        accountHelp.bringToFront()
    } else if (target != null && session != null) {
        montrerLanceur()
    }
    syncGyroAim()
}

// ---------------------------------------------------------------------------------------------
// Qualité

/** Met la section Qualité à jour : profil demandé, demande en cours, mesures et portée. */
internal fun MainActivity.actualiserEtatQualite() {
    val pending = qualityChange.pending
    val stats = session?.derniereStats()
    val measured = if (stats != null && stats.width > 0 && stats.height > 0) {
        "Mesuré : ${stats.width} × ${stats.height} · ${stats.fps} images/s · ${stats.kbps} kbit/s · ${stats.path}."
    } else {
        "Aucune mesure de flux disponible."
    }
    val scope = sessionPreferenceScope
    val portee = when {
        sessionQualityOverride != null -> "Cette session seulement : le profil mémorisé n’a pas été modifié."
        scope == null -> "Cette session"
        !scope.usage.persists -> "Cette session · ${scope.usage.label}, jamais mémorisé."
        scope.isApplicationSpecific -> "Portée : cette application sur ce PC · ${scope.usage.label}"
        else -> "Portée : ce PC · ${scope.usage.label}"
    }
    reglages.updateQualityState(
        preset = pending?.quality ?: qualite,
        pending = pending != null,
        message = qualityChange.message,
        measured = measured,
        scope = portee,
        retry = qualityChange.failedQuality,
    )
}

/**
 * Demande un autre profil de qualité : une nouvelle offre est négociée avec ce profil, et il n'est
 * retenu (puis mémorisé pour la portée courante) qu'une fois l'offre acceptée par Helio.
 */
internal fun MainActivity.choisirQualite(preset: QualityPreset) {
    val cible = target ?: return
    val engine = session ?: return
    if (!engine.canControl) {
        Toast.makeText(this, "Spectateur : la qualité du flux n’est pas modifiable ici.", Toast.LENGTH_SHORT).show()
        return
    }
    val scope = sessionPreferenceScope
    if (scope == null) {
        Toast.makeText(this, "Profil de la session pas encore lu. Réessaie dans un instant.", Toast.LENGTH_SHORT).show()
        return
    }
    // Une seconde demande pendant la première est refusée (begin rend null).
    val request = qualityChange.begin(preset, remember = scope.usage.persists) ?: run {
        actualiserEtatQualite()
        return
    }
    actualiserEtatQualite()
    val lancee = basculerFlux(cible, engine, preset, AdvancedVideoMode()) { accepted ->
        applyQualityChange(this, preset, request, scope, cible, accepted)
    }
    if (!lancee) {
        qualityChange.finish(request, accepted = false)
        actualiserEtatQualite()
    }
}

/** Ouvre la qualité avancée (plafonds de largeur, cadence et débit) par-dessus les réglages. */
internal fun MainActivity.ouvrirQualiteAvancee() {
    val cible = target ?: return
    val engine = session ?: return
    if (!engine.canControl) return
    reglages.visibility = View.GONE
    val stats = engine.derniereStats()
    advancedPanel.open(
        name = activeCloudDevice?.name ?: cible.baseUrl(),
        current = sessionAdvancedVideoMode,
        bounds = limitesAvancees(engine),
        measured = if (stats != null && stats.width > 0) {
            "${stats.width} px · ${stats.fps} images/s · ${stats.kbps} kbit/s"
        } else {
            "Non disponible"
        },
    )
    advancedPanel.visibility = View.VISIBLE
    advancedFrame?.bringToFront()
    advancedPanel.requestFocus()
}

/**
 * Applique des plafonds avancés (ou Auto) : vérifiés d'abord contre la source, l'écran et le
 * chemin, puis demandés dans une nouvelle offre ; AdvancedQualityConfirmation règle le résultat.
 */
internal fun MainActivity.confirmerQualiteAvancee(mode: AdvancedVideoMode) {
    val cible = target ?: return
    val engine = session ?: return
    if (advancedApplying || !engine.canControl) return
    mode.validate(limitesAvancees(engine))?.let { refus ->
        advancedPanel.failed(refus)
        return
    }
    val route = MainActivity.AdvancedRoute(cible, engine, sessionUiGeneration)
    advancedRoute = route
    advancedApplying = true
    advancedPanel.pending()
    val confirmation = AdvancedQualityConfirmation(this, route, mode)
    val lancee = basculerFlux(cible, engine, qualite, mode) { confirmed -> confirmation(confirmed) }
    if (!lancee) {
        advancedApplying = false
        advancedRoute = null
        advancedPanel.failed("Une autre reconnexion est en cours. Les derniers plafonds acceptés restent la référence.")
    }
}

/** Retour de la qualité avancée vers la section Qualité des réglages. */
internal fun MainActivity.quitterQualiteAvancee() {
    advancedPanel.visibility = View.GONE
    if (target != null && session != null) ouvrirReglages(SettingsSection.QUALITY) else fermerReglages()
}

/** Plafonds possibles : largeur de l'écran diffusé, cadence de cet écran, chemin relayé ou non. */
private fun MainActivity.limitesAvancees(engine: WebRtcSession): AdvancedVideoLimits {
    val path = engine.derniereStats()?.path
    return AdvancedVideoLimits(
        sourceWidth = settingsSourceWidth,
        displayHz = cadenceEcranSession(),
        // Chemin inconnu tant qu'aucune mesure n'existe : seuls les débits sûrs en relais restent.
        relay = path?.takeIf { it != "inconnu" }?.startsWith("Relais"),
    )
}

/**
 * Renégocie le flux en cours avec une qualité et des plafonds donnés, sur l'écran courant ;
 * `result` reçoit l'acceptation de l'offre. Faux quand une bascule est déjà en cours.
 */
private fun MainActivity.basculerFlux(
    cible: ConnectionTarget,
    engine: WebRtcSession,
    quality: QualityPreset,
    advanced: AdvancedVideoMode,
    result: suspend (Boolean) -> Unit,
): Boolean {
    if (basculeEnCours || userStopped) return false
    val generation = ++basculeGeneration
    basculeEnCours = true
    val uiGeneration = sessionUiGeneration
    val request = (activeCompatibilityRequest
        ?: CompatibilityRequest(AndroidStreamPreferences.load(getSharedPreferences("lume", Context.MODE_PRIVATE)), advanced))
        .copy(advanced = advanced, quality = quality)
    val profile = profilSession()
    val audio = effectiveAudioOutput()
    val ecran = ecranCourant
    basculeJob = lifecycleScope.launch {
        transfererSurEcran(this, generation, uiGeneration, cible, engine, request, profile, ecran, quality, audio, advanced) { accepted ->
            // The accepted request becomes the session's: a later relaunch (screen, audio) keeps it.
            if (accepted) activeCompatibilityRequest = request
            result(accepted)
        }
    }
    return true
}

// ---------------------------------------------------------------------------------------------
// Son du PC

/** Sortie audio du PC demandée pour cette session : le choix de session, sinon le profil. */
internal fun MainActivity.effectiveAudioOutput(): String =
    audioChange.sessionOutputId ?: sessionPreferences.audioOutputId

/** Met la section Son à jour : sortie retenue, demande en cours, message et réception mesurée. */
internal fun MainActivity.actualiserEtatAudio() {
    val engine = session
    reglages.updateAudioState(
        selected = audioChange.pending?.outputId ?: effectiveAudioOutput(),
        pending = audioChange.pending != null,
        message = audioChange.message,
        received = audioReceptionSummary(engine?.derniereStats(), engine?.estConnectee() == true),
    )
}

/**
 * Choix d'une sortie audio du PC : seule une sortie listée (ou la sortie Windows par défaut) est
 * proposée, puis l'utilisateur choisit de la mémoriser pour la portée ou pour cette session.
 */
internal fun MainActivity.choisirSourceAudio(outputId: String) {
    val cible = target ?: return
    val engine = session ?: return
    val scope = sessionPreferenceScope ?: return
    if (!engine.canControl || audioChange.pending != null) return
    val label = if (outputId == "default") {
        "Sortie Windows par défaut"
    } else {
        settingsAudioOutputs?.firstOrNull { it.id == outputId && it.selectable }?.name ?: return
    }
    val listener = MainActivityOnClickListener(this, scope, outputId, label, cible, engine, sessionUiGeneration)
    val builder = AlertDialog.Builder(this, R.style.Theme_Lume_Dialog)
        .setTitle("Sortie audio : $label")
        .setMessage("Une nouvelle connexion vidéo est demandée pour capturer cette sortie sur le PC.")
        .setNeutralButton("Cette session seulement", listener)
        .setNegativeButton("Annuler", listener)
    // Le Diagnostic n'est jamais mémorisé : seul le choix de session est proposé.
    if (scope.usage.persists) {
        builder.setPositiveButton(
            if (scope.isApplicationSpecific) "Mémoriser pour cette application" else "Mémoriser pour ce PC · ${scope.usage.label}",
            listener,
        )
    }
    builder.show()
}

/** Réponse au dialogue de choix audio (MainActivityOnClickListener). */
internal fun MainActivity.confirmerChoixAudio(
    scope: AndroidSessionPreferenceScope,
    outputId: String,
    label: String,
    cible: ConnectionTarget?,
    engine: WebRtcSession?,
    generation: Long,
    dialog: DialogInterface,
    which: Int,
) {
    dialog.dismiss()
    if (which == DialogInterface.BUTTON_NEGATIVE) return
    if (cible == null || engine == null ||
        !MainActivity.choisirSourceAudioEligible(this, cible, engine, generation, scope)
    ) {
        Toast.makeText(this, "La session a changé. Aucun choix audio demandé.", Toast.LENGTH_SHORT).show()
        return
    }
    val request = audioChange.begin(outputId, label, remember = which == DialogInterface.BUTTON_POSITIVE) ?: run {
        actualiserEtatAudio()
        return
    }
    actualiserEtatAudio()
    val choice = AudioSourceChoice(this, request, outputId, cible, engine, generation, scope)
    lifecycleScope.launch { with(choice) { execute() } }
}

// ---------------------------------------------------------------------------------------------
// Usage et orientation

/** Change l'usage de la session : le profil de ce nouvel usage est lu puis appliqué au flux. */
internal fun MainActivity.changerUsageSession(usage: NativeSessionUsage) {
    val cible = target ?: return
    if (usage == sessionUsage || !usage.persists) return
    // Pendant un écran virtuel, c'est ce nouvel usage qui sera retrouvé en rendant le bureau.
    if (usageBeforeVirtual != null) usageBeforeVirtual = usage
    DiagLog.add("session: usage ${sessionUsage.wireName} -> ${usage.wireName}")
    sessionPreferenceScope = null
    chargerProfilSession(cible, usage, sessionApplicationIdentity)
    reglages.visibility = View.GONE
    montrerLanceur(false)
    relancerSurEcran(ecranCourant)
}

/** Applique l'orientation choisie, selon qu'une session est affichée ou non. */
internal fun MainActivity.orientationPourSession(active: Boolean) {
    orientationSessionActive = active
    requestedOrientation = orientationMode.requestedOrientation(active, estConsole())
}

private fun MainActivity.estConsole(): Boolean =
    (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

// ---------------------------------------------------------------------------------------------
// Réglages de l'appareil, hors session

/** Préférences de cet appareil : valeurs par défaut par usage, apparence, diagnostics. */
internal fun MainActivity.ouvrirReglagesAppareil() {
    val account = cloud.email.orEmpty()
    val accountGeneration = loginGeneration
    val selectedId = getSharedPreferences("lume", Context.MODE_PRIVATE).getString("ui_selected_host", null)
    val selected = devices.firstOrNull { it.id == selectedId }
    devicePreferencesFlow.open(
        sessionActive = session != null,
        selectedProfileHost = selected?.name,
        hasGyro = gyroAim.isAvailable,
        television = estConsole(),
        current = { !isFinishing && !isDestroyed && loginGeneration == accountGeneration },
        returned = {
            if (settingsReturnToUtility) {
                settingsReturnToUtility = false
                accountHelp.visibility = View.VISIBLE
                accountHelp.bringToFront()
            }
        },
        action = MainActivityReglagesAction(this, selected, account, accountGeneration),
        applied = MainActivityAppearanceChanged(this),
    )
}

/** Anciennes valeurs uniques (qualité, mode clic, visée gyro), ramenées sur un usage. */
internal fun MainActivity.valeursLegacySession(usage: NativeSessionUsage): AndroidSessionPreferences {
    val preferences = getSharedPreferences("lume", Context.MODE_PRIVATE)
    return AndroidSessionPreferences.migratedDefaults(
        usage,
        QualityPreset.fromStoredOrDefault(preferences.all[LEGACY_QUALITY] as? String),
        preferences.all[LEGACY_CLICK_MODE] as? Boolean ?: false,
        preferences.all[LEGACY_GYRO_AIM] as? Boolean ?: false,
    )
}

/** Valeurs d'un usage sans profil : défauts de l'appareil, sinon anciennes valeurs. */
internal fun MainActivity.valeursMigrationSession(usage: NativeSessionUsage): AndroidSessionPreferences =
    runCatching { deviceDefaultsStore.read(usage, valeursLegacySession(usage)).value.session }
        .getOrElse { valeursLegacySession(usage) }

private const val LEGACY_QUALITY = "quality"
private const val LEGACY_CLICK_MODE = "click_mode"
private const val LEGACY_GYRO_AIM = "gyro_aim"

// ---------------------------------------------------------------------------------------------
// Écran virtuel

/**
 * Lit l'état de l'écran virtuel du PC, son catalogue et l'opération suivie, puis ouvre le
 * panneau ; depuis les réglages, le mode le plus proche du format de cet appareil est présélectionné.
 */
internal fun MainActivity.ouvrirEcranVirtuel(
    fromSettings: Boolean = false,
    usage: VirtualDisplayUsage = if (sessionUsage == NativeSessionUsage.SECOND_SCREEN) {
        VirtualDisplayUsage.DESKTOP_EXTEND
    } else {
        VirtualDisplayUsage.GAME_SOLO
    },
) {
    val cible = target ?: return
    if (session?.canControl != true) {
        Toast.makeText(this, "Le contrôle du PC n’est pas confirmé. Aucun écran ne sera créé.", Toast.LENGTH_LONG).show()
        return
    }
    val loader = VirtualScreenLoader(cible, this, porteeJournalVirtuel(cible))
    val started = sessionActions.start(
        VirtualScreenGenerationCheck(sessionUiGeneration, this, cible),
        loader::load,
        VirtualScreenResultHandler(this, cible, profilSession(), fromSettings, usage),
    )
    if (!started) {
        Toast.makeText(this, "Une action est déjà en cours sur ce PC.", Toast.LENGTH_SHORT).show()
        return
    }
    virtualPanel.visibility = View.GONE
    montrerOperation("Écran virtuel", "Lecture de l’écran virtuel du PC…", readOnly = true)
}

/** Démarre l'écran virtuel choisi (format, usage, application éventuelle) et y bascule le flux. */
internal fun MainActivity.jouerSurEcranVirtuel(mode: VirtualMode, application: String?, usage: VirtualDisplayUsage) {
    val cible = target ?: return
    if (session?.canControl != true) return
    val journalScope = porteeJournalVirtuel(cible)
    val started = sessionActions.start(
        VirtualScreenGenerationCheck(sessionUiGeneration, this, cible),
        suspend { virtualDisplayPlay(journalScope, cible, mode, usage, application) },
        VirtualPlayCallback(this, usage, cible, application),
    )
    montrerOperationVirtuelle(
        started,
        "Écran virtuel",
        "Création de l’écran ${mode.width} × ${mode.height} à ${mode.refreshHz} Hz…",
        remoteEffect = "Une demande déjà envoyée peut encore créer l’écran sur le PC. Vérifie l’écran virtuel avant une nouvelle demande.",
    )
}

/**
 * Installe le pilote d'écran virtuel sur le PC, dit la réponse de Helio, puis relit l'écran
 * virtuel, sur l'usage où était le panneau, pour que ses formats s'affichent.
 */
internal fun MainActivity.installerEcranVirtuel() {
    val cible = target ?: return
    val started = sessionActions.start(
        VirtualScreenGenerationCheck(sessionUiGeneration, this, cible),
        suspend { SignalingClient().installVirtualDisplay(cible) },
    ) { result ->
        val installation = result.getOrElse { error ->
            sessionActionPanel.operationFailed(
                // Helio's refusal carries a text written for the user.
                (error as? SignalingException)?.message ?: MessageErreur.pour(this, error, "installer le pilote d’écran virtuel")
            )
            return@start
        }
        val texte = when {
            installation.enAttenteUac -> "Installation en cours : accepte la demande d’autorisation (UAC) affichée sur le PC."
            !installation.ok -> installation.message?.let { "Installation du pilote refusée par Helio : $it" }
                ?: "Helio n’a pas confirmé l’installation du pilote."
            installation.deja -> "Le pilote d’écran virtuel est déjà installé sur ce PC."
            else -> "Pilote d’écran virtuel installé."
        }
        Toast.makeText(this, texte, Toast.LENGTH_LONG).show()
        ouvrirEcranVirtuel(usage = virtualPanel.usageChoisi)
    }
    montrerOperationVirtuelle(
        started,
        "Écran virtuel",
        "Installation du pilote d’écran virtuel sur le PC…",
        remoteEffect = "Une installation déjà demandée peut encore se terminer sur le PC.",
    )
}

/** Rend le bureau : arrêt de l'écran virtuel, vérifié par Helio, puis retour à l'usage d'avant. */
internal fun MainActivity.rendreLeBureau() {
    val cible = target ?: return
    val started = sessionActions.start(
        VirtualScreenGenerationCheck(sessionUiGeneration, this, cible),
        VirtualRestoreAction(this, porteeJournalVirtuel(cible), cible),
        VirtualRestoreCallback(this, cible),
    )
    montrerOperationVirtuelle(
        started,
        "Rendre mon bureau",
        "Arrêt de l’écran virtuel demandé à Helio…",
        remoteEffect = "Tant que Helio n’a pas confirmé l’arrêt, l’écran virtuel reste suivi sur cet appareil.",
    )
}

/** Une action d'écran virtuel partie laisse le panneau à son opération ; sinon une autre est en cours. */
private fun MainActivity.montrerOperationVirtuelle(started: Boolean, title: String, message: String, remoteEffect: String) {
    if (!started) {
        Toast.makeText(this, "Une action est déjà en cours sur ce PC.", Toast.LENGTH_SHORT).show()
        return
    }
    virtualPanel.visibility = View.GONE
    montrerOperation(title, message, readOnly = false, remoteEffect = remoteEffect)
}

private fun MainActivity.montrerOperation(title: String, message: String, readOnly: Boolean, remoteEffect: String? = null) {
    sessionActionPanel.openOperation(activeCloudDevice?.name ?: "Ce PC", title, message, readOnly, remoteEffect)
    sessionActionVisible = true
    sessionActionPanel.visibility = View.VISIBLE
    sessionActionPanel.bringToFront()
}

/** Portée du journal des écrans virtuels : ce compte et ce PC (même clé que la fiche du PC). */
private fun MainActivity.porteeJournalVirtuel(cible: ConnectionTarget): String =
    VirtualDisplayJournal.scope(
        cloud.email,
        activeCloudDevice?.id ?: (cible as? ConnectionTarget.RelayTicket)?.deviceId ?: cible.baseUrl(),
    )
