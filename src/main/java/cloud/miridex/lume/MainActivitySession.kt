package cloud.miridex.lume

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Session de streaming : démarrage, interface de flux, HUD, reconnexion, offre refusée, sortie.

/** Tentatives automatiques d'un épisode de reconnexion (« tentative n sur 6 »). */
private const val RECONNEXIONS_MAX = 6

/** Délai laissé à la première image après « connecté » avant de prévenir l'utilisateur. */
private const val DELAI_PREMIERE_IMAGE_MS = 10_000L

/** Renouvellement du ticket relais d'un PC du compte pendant la session. */
private const val RENOUVELLEMENT_TICKET_MS = 4 * 60_000L

// ---------------------------------------------------------------------------------------------
// Démarrage
// ---------------------------------------------------------------------------------------------

/**
 * Démarre (ou relance) une session WebRTC vers [target]. Le moteur du même PC est repris, pour que
 * le rôle préparé (spectateur, prise des commandes) et la continuité de session restent valables ;
 * sinon un moteur est créé. Vers la même cible, la demande et l'écran en vigueur sont gardés par
 * défaut. `requestControl` demande le contrôle une fois connecté.
 */
internal fun MainActivity.startSession(
    target: ConnectionTarget,
    message: String,
    request: CompatibilityRequest? = null,
    monitor: Int? = ecranCourant?.takeIf { this.target == target },
    requestControl: Boolean = false,
) {
    connectionStartJob?.cancel()
    ui.removeCallbacks(sansImage)
    resumeCompatibility = null
    compatibility.close()
    // Une nouvelle session (hors reconnexion) repart sans image connue.
    if (!reconnectPresentation.active) reconnectHadImage = false
    userStopped = false
    // Le moteur n'est repris que pour le même PC : un autre PC repart d'un moteur neuf.
    val memeHote = this.target?.baseUrl() == target.baseUrl()
    // Le profil de session (qualité, sortie audio…) de ce PC et de cet usage, s'il n'est pas déjà lu.
    if (!memeHote || sessionPreferenceScope == null) chargerProfilSession(target, sessionUsage, sessionApplicationIdentity)
    // La demande par défaut suit le profil chargé : elle se calcule après lui.
    val request = request ?: activeCompatibilityRequest?.takeIf { this.target == target } ?: requeteCompatibilite()
    this.target = target
    ecranCourant = monitor
    activeCompatibilityRequest = request
    controlAfterConnect = if (requestControl) target else null
    val generation = ++sessionUiGeneration
    val precedent = session
    val engine = if (precedent != null && memeHote) precedent.also { it.close() } else {
        precedent?.release()
        // Une nouvelle session démarre en silence quand les défauts de l'usage le demandent.
        creerSession().also { it.muet = deviceDefaultsStore.read(sessionUsage, sessionPreferences).value.muted }
    }
    // Les preuves Lume Auto sont rangées par PC du compte ; une cible sans PC cloud n'en a pas.
    engine.lumeAutoHostDeviceId = activeCloudDevice?.id
    status.text = message
    status.visibility = View.VISIBLE
    mettreAJourPreparation(message)
    DiagLog.add("session: démarrage vers $target (écran=${monitor ?: "principal"}, ${request.quality.name})")
    // Le HUD tourne tant qu'une session existe ; il se replanifie lui-même.
    ui.removeCallbacks(hudTick)
    ui.post(hudTick)
    val profile = profilSession()
    val audio = effectiveAudioOutput()
    connectionStartJob = lifecycleScope.launch {
        fun courant() = isActive && !userStopped && session === engine &&
            this@startSession.target == target && sessionUiGeneration == generation
        try {
            // Serveurs TURN seulement pour un compte connecté, hors connexion IP directe.
            val turnServers = if (cloud.isLoggedIn() && target !is ConnectionTarget.DirectIP) {
                cloud.turnServers()
            } else {
                emptyList()
            }
            if (!courant()) return@launch
            val id = engine.connect(
                target = target,
                signaling = signaling,
                profile = profile,
                monitor = monitor,
                qualite = request.quality,
                extraIceServers = turnServers,
                audioOutputId = audio,
                advancedVideoMode = request.advanced,
                streamPreferencesOverride = request.streaming,
            )
            if (!courant()) return@launch
            sessionId = id
            DiagLog.add("session: offre acceptée (id=$id, rôle=${engine.receiverRole.wireValue})")
            receiverRolePill.text = if (engine.canControl) "Contrôleur" else "Spectateur · demander le contrôle"
            receiverRolePill.visibility = if (engine.canControl) View.GONE else View.VISIBLE
            rafraichirSupportMultiRecepteur(
                engine, target, this@startSession,
                LabCampaignContext(engine, target, activeCloudDevice?.id, generation, loginGeneration),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!courant()) return@launch
            echecDemarrage(target, e, request, monitor)
        }
    }
}

/** Crée le moteur de la session avec les rappels de l'activité et l'attache à la vue vidéo. */
private fun MainActivity.creerSession(): WebRtcSession {
    val prefs = getSharedPreferences("lume", Context.MODE_PRIVATE)
    val engine = WebRtcSession(
        this,
        SessionStateHandler(this),
        ImageRecoveredHandler(this),
        BuildConfig.DEBUG || prefs.getBoolean("audio_rms_diag", false),
        prefs.getBoolean("discovery_ice_only", false),
        AgentDiagnosticHandler(this),
        RemoteTextFocusHandler(this),
        GamepadSlotDevices(gamepad),
    )
    renderer.release()
    renderer.init(engine.eglBaseContext, null)
    renderer.setEnableHardwareScaler(true)
    engine.attachRenderer(renderer)
    session = engine
    return engine
}

/** Échec de l'offre ou de la connexion : choix de compatibilité, reconnexion ou retour. */
private fun MainActivity.echecDemarrage(
    target: ConnectionTarget,
    error: Exception,
    request: CompatibilityRequest,
    monitor: Int?,
) {
    DiagLog.add("session: connexion ÉCHOUÉE — ${error.javaClass.simpleName}: ${error.message}")
    // Helio a refusé l'offre pour une raison que l'utilisateur peut changer.
    if (gererEchecOffre(target, error, request, monitor, false)) {
        status.text = "Connexion refusée par Helio · choisis une autre demande."
        mettreAJourPreparation(status.text.toString(), alerte = true)
        return
    }
    val texte = MessageErreur.pour(this, error, "te connecter au PC")
    // Pendant une reconnexion, l'échec compte comme une tentative de plus.
    if (reconnecting || reconnectPresentation.active) {
        reconnecting = false
        status.text = texte
        scheduleReconnect(2_000L)
        return
    }
    val page = connexionManuellePage
    if (preparationActive) {
        // Le panneau de préparation garde l'échec visible ; « Retour à ma sélection » annule.
        fermerSession()
        status.text = texte
        mettreAJourPreparation(texte, alerte = true)
    } else if (page != null) {
        fermerConnexionLocale()
        loginPanel.open()
        loginPanel.showPage(page)
        loginPanel.showFailure(texte)
        loginPanel.bringToFront()
    } else {
        fermerConnexionLocale()
        showDevices(texte)
    }
}

/** Demande de connexion tirée des réglages courants (préférences Labo, plafonds, qualité). */
internal fun MainActivity.requeteCompatibilite(): CompatibilityRequest = CompatibilityRequest(
    AndroidStreamPreferences.load(getSharedPreferences("lume", Context.MODE_PRIVATE)),
    sessionAdvancedVideoMode,
    quality = sessionQualityOverride ?: qualite,
)

/** Profil de cet appareil pour l'offre : taille d'affichage selon l'orientation, densité, cadence, cœurs. */
internal fun MainActivity.profilSession(): DeviceProfile {
    val (width, height) = fullSessionDisplaySize(orientationMode)
    return DeviceProfile(
        width,
        height,
        resources.displayMetrics.density.toDouble(),
        cadenceEcranSession() ?: 60,
        Runtime.getRuntime().availableProcessors(),
    )
}

@Suppress("DEPRECATION")
internal fun MainActivity.cadenceEcranSession(): Int? {
    val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else windowManager.defaultDisplay
    return display?.refreshRate?.toInt()?.takeIf { it > 0 }
}

/** Nom affiché du PC de la session. */
internal fun MainActivity.nomHoteSession(cible: ConnectionTarget? = target): String =
    activeCloudDevice?.name ?: when (cible) {
        is ConnectionTarget.DirectIP -> "${cible.host}:${cible.port}"
        is ConnectionTarget.Relay, is ConnectionTarget.RelayTicket -> "PC via relais"
        null -> "PC distant"
    }

// ---------------------------------------------------------------------------------------------
// Connexion sans compte (A3)
// ---------------------------------------------------------------------------------------------

/** Accès local : adresse IP[:port] ou code relais saisi sur la page LOCAL. */
internal fun MainActivity.connectManual() = connecterManuellement(WelcomePage.LOCAL)

/** Ancienne connexion : même saisie, demande sans choix imposés pour un Helio ancien. */
internal fun MainActivity.connectLegacyManual() = connecterManuellement(WelcomePage.LEGACY)

private fun MainActivity.connecterManuellement(page: WelcomePage) {
    val saisie = binding.manualInput.text.toString()
    val cible = ConnectionTarget.parse(saisie)
    if (cible == null) {
        loginPanel.showFailure("Saisis l’adresse IP du PC (ex. 192.168.1.20:9876) ou un code relais.")
        return
    }
    getSharedPreferences("lume", Context.MODE_PRIVATE).edit().putString("manual_target", saisie.trim()).apply()
    // Une connexion locale ne dépend pas du compte : pas de PC cloud, pas de ticket à renouveler.
    bootstrapState.cancel()
    bootstrapSlow?.let(ui::removeCallbacks)
    bootstrapSlow = null
    devicesLoadJob?.cancel()
    connectionAttemptEpoch.cancel()
    stopTicketRefresh()
    activeCloudDevice = null
    sessionApplicationIdentity = null
    sessionUsage = NativeSessionUsage.GAME
    connexionManuellePage = page
    loginPanel.update("Connexion à ${nomHoteSession(cible)}…", true)
    val request = if (page == WelcomePage.LEGACY) {
        // Codec H.264 et réglages Auto : ce qu'un Helio ancien sait toujours servir.
        CompatibilityRequest(AndroidStreamPreferences(codec = "h264"), null, autoTried = true)
    } else {
        null
    }
    startSession(cible, "Connexion à ${nomHoteSession(cible)}…", request)
}

// ---------------------------------------------------------------------------------------------
// Interface de flux, première image, HUD
// ---------------------------------------------------------------------------------------------

/** Bascule l'interface sur le flux : vidéo plein écran, pastille menu, commandes du flux. */
@Suppress("DEPRECATION")
internal fun MainActivity.enterSessionUi() {
    val engine = session ?: return
    if (userStopped) return
    preparationActive = false
    preparation.visibility = View.GONE
    connexionManuellePage = null
    loginPanel.visibility = View.GONE
    bootstrapPanel.visibility = View.GONE
    renderer.visibility = View.VISIBLE
    menuPill.visibility = View.VISIBLE
    binding.hudButton.visibility = View.VISIBLE
    receiverRolePill.visibility = if (engine.canControl) View.GONE else View.VISIBLE
    if (!engine.canControl) receiverRolePill.text = "Spectateur · demander le contrôle"
    // Pendant la navigation dans Mes PC, le flux continue derrière le bandeau de session.
    if (personalBrowsing) return
    personalShell.visibility = View.GONE
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    orientationPourSession(true)
    if (!panneauOuvert()) appliquerModeControleStream()
}

/** Arme la surveillance de la première image de cette connexion. */
internal fun MainActivity.surveillerPremiereImage() {
    ui.removeCallbacks(sansImage)
    ui.postDelayed(sansImage, DELAI_PREMIERE_IMAGE_MS)
}

/** Connecté, mais aucune image : l'utilisateur est prévenu, la session reste ouverte. */
internal fun MainActivity.signalerSansImage() {
    val engine = session ?: return
    if (userStopped || reconnectPresentation.active || engine.imagesRecues > 0) return
    DiagLog.add("session: aucune image ${DELAI_PREMIERE_IMAGE_MS / 1000} s après la connexion")
    status.text = "Connecté, mais aucune image reçue. Vérifie que Helio capture bien l’écran du PC ; " +
        "l’aide « Pas d’image » est dans le menu."
    status.visibility = View.VISIBLE
    status.bringToFront()
}

/** Ouvre le HUD des statistiques (menu « Statistiques », ou « stats » du Labo). */
internal fun MainActivity.ouvrirStatistiques(fromLab: Boolean = false) {
    if (session == null) {
        Toast.makeText(this, "Aucune session : ouvre un flux pour voir ses statistiques.", Toast.LENGTH_SHORT).show()
        return
    }
    if (fromLab) fermerLabo() else montrerLanceur(false)
    hud.text = "Mesures en cours…"
    hud.visibility = View.VISIBLE
    hud.bringToFront()
    ui.removeCallbacks(hudTick)
    ui.post(hudTick)
}

// ---------------------------------------------------------------------------------------------
// Préparation et actions de session
// ---------------------------------------------------------------------------------------------

/** Met à jour le panneau de préparation, s'il est affiché. */
internal fun MainActivity.mettreAJourPreparation(message: String, alerte: Boolean = false, immersif: Boolean = false) {
    if (!preparationActive) return
    preparation.update(message, failed = alerte || immersif)
    // Un échec est ramené au premier plan pour rester lisible au-dessus du flux.
    if (immersif) {
        preparation.visibility = View.VISIBLE
        preparation.bringToFront()
    }
}

/** « Annuler le lancement » / « Retour à ma sélection » : rien ne reste ouvert. */
internal fun MainActivity.annulerPreparation() {
    connectionAttemptEpoch.cancel()
    personalLaunchQueue.clear()
    DiagLog.add("session: lancement annulé pendant la préparation")
    if (session != null || target != null) fermerConnexionLocale()
    preparationActive = false
    preparation.visibility = View.GONE
    showDevices("Lancement annulé.")
}

/** Retour du panneau d'action de session ; `revoquerDemande` arrête aussi l'action en cours. */
internal fun MainActivity.abandonnerActionSession(revoquerDemande: Boolean = false) {
    if (revoquerDemande) sessionActions.cancel()
    sessionActionVisible = false
    sessionActionPanel.visibility = View.GONE
    if (session != null && !userStopped) montrerLanceur(true, replay = true)
}

/** Changement d'écran demandé dans les réglages : vérifié auprès de Helio puis appliqué. */
internal fun MainActivity.choisirEcran(ecran: MonitorInfo) {
    val cible = target ?: return
    if (session == null || userStopped || refuserSiBasculeEnCours()) return
    val generation = sessionUiGeneration
    val started = sessionActions.start(
        eligible = ChoisirEcranCurrentCheck(this, cible, generation),
        execute = { resolveChoisirEcranSelection(ecran, this, cible) },
        finished = ChoisirEcranResultCallback(this),
    )
    if (!started) {
        Toast.makeText(this, "Une autre action est en cours sur ce PC.", Toast.LENGTH_SHORT).show()
        return
    }
    sessionActionVisible = true
    sessionActionPanel.openOperation(
        nomHoteSession(cible),
        "Changer d’écran",
        "Vérification de l’écran ${ecran.name}…",
        readOnly = false,
        remoteEffect = "Le flux sera renégocié sur cet écran ; l’image actuelle reste la référence tant qu’il n’est pas confirmé.",
    )
    sessionActionPanel.visibility = View.VISIBLE
    sessionActionPanel.bringToFront()
}

// ---------------------------------------------------------------------------------------------
// Bascule de flux (écran, sortie audio)
// ---------------------------------------------------------------------------------------------

/** Vrai (et l'utilisateur est prévenu) quand une bascule de flux est en cours. */
internal fun MainActivity.refuserSiBasculeEnCours(): Boolean {
    if (!basculeEnCours) return false
    Toast.makeText(this, "Changement de flux en cours. Réessaie dans un instant.", Toast.LENGTH_SHORT).show()
    return true
}

/**
 * Renégocie le flux en cours sur l'écran [ecran] (null = écran principal). Faux quand aucune
 * relance n'a lieu (pas de session, bascule ou reconnexion en cours). `onRestart` reçoit
 * l'acceptation de l'offre ; `onFrameDecoded` la génération de session à la première image.
 */
internal fun MainActivity.relancerSurEcran(
    ecran: Int?,
    audioOutputOverride: String? = null,
    onFrameDecoded: ((Long) -> Unit)? = null,
    onRestart: ((Boolean) -> Unit)? = null,
): Boolean {
    val engine = session ?: return false
    val cible = target ?: return false
    if (userStopped || basculeEnCours || reconnecting || reconnectPresentation.active) return false
    val generation = ++basculeGeneration
    basculeEnCours = true
    val uiGeneration = sessionUiGeneration
    val request = activeCompatibilityRequest ?: requeteCompatibilite()
    val profile = profilSession()
    val audio = audioOutputOverride ?: effectiveAudioOutput()
    DiagLog.add("session: relance sur l'écran ${ecran ?: "principal"} (audio=$audio)")
    basculeJob = lifecycleScope.launch {
        transfererSurEcran(
            this, generation, uiGeneration, cible, engine, request, profile, ecran,
            request.quality, audio, request.advanced ?: AdvancedVideoMode(),
        ) { accepted ->
            onRestart?.invoke(accepted)
            if (accepted && onFrameDecoded != null) attendrePremiereImage(engine, uiGeneration, onFrameDecoded)
        }
    }
    return true
}

/** Appelle [onFrame] dès qu'une image est décodée sur la connexion relancée (10 s au plus). */
private fun MainActivity.attendrePremiereImage(engine: WebRtcSession, generation: Long, onFrame: (Long) -> Unit) {
    val limite = SystemClock.elapsedRealtime() + DELAI_PREMIERE_IMAGE_MS
    val verifier = object : Runnable {
        override fun run() {
            if (session !== engine || sessionUiGeneration != generation || userStopped) return
            when {
                engine.imagesRecues > 0 -> onFrame(generation)
                SystemClock.elapsedRealtime() < limite -> ui.postDelayed(this, 100L)
                else -> DiagLog.add("session: aucune image après la relance")
            }
        }
    }
    ui.post(verifier)
}

// ---------------------------------------------------------------------------------------------
// Ticket relais
// ---------------------------------------------------------------------------------------------

/** Renouvelle le ticket relais du PC de la session tant qu'elle reste sur ce PC. */
internal fun MainActivity.startTicketRefresh(device: CloudDevice) {
    stopTicketRefresh()
    ticketRefreshJob = lifecycleScope.launch {
        while (isActive) {
            delay(RENOUVELLEMENT_TICKET_MS)
            val courant = target as? ConnectionTarget.RelayTicket ?: break
            if (userStopped || activeCloudDevice?.id != device.id || courant.deviceId != device.id) break
            // Une action en cours compare la cible : le renouvellement attend le tour suivant.
            if (basculeEnCours || reconnecting || sessionActions.busy) continue
            val frais = try {
                cloud.connectionTarget(device)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DiagLog.add("session: ticket relais non renouvelé — ${e.message}")
                continue
            }
            if (frais is ConnectionTarget.RelayTicket && target == courant && !userStopped &&
                activeCloudDevice?.id == device.id
            ) {
                target = frais
                DiagLog.add("session: ticket relais renouvelé")
            }
        }
    }
}

internal fun MainActivity.stopTicketRefresh() {
    ticketRefreshJob?.cancel()
    ticketRefreshJob = null
}

// ---------------------------------------------------------------------------------------------
// Reconnexion (D8)
// ---------------------------------------------------------------------------------------------

/**
 * Programme la prochaine tentative de reconnexion dans [delayMs] et affiche l'écran de
 * reconnexion. Après six tentatives, l'épisode attend « Réessayer » ou « Quitter ».
 */
internal fun MainActivity.scheduleReconnect(delayMs: Long) {
    val cible = target ?: return
    if (userStopped) return
    reconnectRunnable?.let(ui::removeCallbacks)
    reconnectRunnable = null
    if (!reconnectPresentation.active) {
        // Début d'épisode : le flux revient tel qu'il était si aucun panneau ne le couvrait.
        reconnectReturnToStream = !panneauOuvert()
        DiagLog.add("session: reconnexion — début d'épisode")
    }
    val ticket = reconnectPresentation.begin(SystemClock.elapsedRealtime())
    ui.removeCallbacks(sansImage)
    if (reconnectAttempt >= RECONNEXIONS_MAX) {
        reconnecting = false
        DiagLog.add("session: reconnexion — tentatives automatiques épuisées")
        afficherReconnexion()
        return
    }
    val tentative = Runnable {
        reconnectRunnable = null
        if (!reconnectPresentation.accepts(ticket) || userStopped || target != cible) return@Runnable
        reconnectAttempt += 1
        reconnecting = true
        afficherReconnexion()
        DiagLog.add("session: reconnexion tentative $reconnectAttempt/$RECONNEXIONS_MAX")
        val invite = activeFriendInviteId
        val friendTarget = activeFriendTarget
        if (invite != null && friendTarget != null) {
            // Session Friends : l'invitation est réactivée pour obtenir un nouveau ticket.
            val generation = loginGeneration
            reconnectActivationJob?.cancel()
            reconnectActivationJob = lifecycleScope.launch {
                reconnectTask(this@scheduleReconnect, invite, ticket, cible, generation, friendTarget)
            }
        } else {
            startSession(
                cible,
                "Reconnexion · tentative $reconnectAttempt sur $RECONNEXIONS_MAX…",
                activeCompatibilityRequest ?: requeteCompatibilite(),
                ecranCourant,
            )
        }
    }
    reconnectRunnable = tentative
    afficherReconnexion(reconnectAttempt + 1)
    ui.postDelayed(tentative, delayMs)
}

/** Peint l'écran de reconnexion de l'épisode en cours ; « Réessayer » vient après 15 s. */
internal fun MainActivity.afficherReconnexion(attempt: Int = reconnectAttempt) {
    if (!reconnectPresentation.active || userStopped) return
    val ticket = reconnectPresentation.generation
    val now = SystemClock.elapsedRealtime()
    val exhausted = reconnectAttempt >= RECONNEXIONS_MAX && reconnectRunnable == null && !reconnecting
    val decisionDue = reconnectPresentation.decisionDue(now)
    val panel = reconnectPanel
    panel.show(
        nomHoteSession(),
        reconnectHadImage,
        attempt.coerceAtLeast(1),
        decisionDue || exhausted,
        exhausted,
        ReconnectActivationAction(this, ticket),
        ReconnectExitAction(this, ticket),
    )
    panel.visibility = View.VISIBLE
    reconnectFrame?.bringToFront()
    ui.removeCallbacks(reconnectDecision)
    if (!decisionDue && !exhausted) {
        val debut = reconnectPresentation.startedAt ?: now
        ui.postDelayed(reconnectDecision, (debut + 15_000L - now).coerceAtLeast(0L) + 50L)
    }
}

/** Fin d'épisode de reconnexion : l'écran disparaît, le flux reprend. */
internal fun MainActivity.effacerReconnexion() {
    ui.removeCallbacks(reconnectDecision)
    reconnectPresentation.clear()
    if (reconnectFrame != null) reconnectPanel.clear()
}

// ---------------------------------------------------------------------------------------------
// Offre refusée (D10)
// ---------------------------------------------------------------------------------------------

/**
 * Offre refusée pour une raison de compatibilité : le choix « Adapter la connexion » est
 * présenté (et représenté au retour dans l'app tant qu'il n'est pas tranché). Faux quand l'erreur
 * n'est pas un refus de compatibilité.
 */
internal fun MainActivity.gererEchecOffre(
    target: ConnectionTarget,
    error: Exception,
    request: CompatibilityRequest,
    monitor: Int?,
    bascule: Boolean,
): Boolean {
    val reason = compatibilityReason(error) ?: return false
    val engine = session ?: return false
    DiagLog.add("session: offre refusée — motif ${reason.name} (${error.message})")
    activeCompatibilityRequest = request
    val owner = LabCampaignContext(engine, target, activeCloudDevice?.id, sessionUiGeneration, loginGeneration)
    val present = EchecOffrePresentCall(bascule, this, reason, request, owner, engine, target, monitor)
    resumeCompatibility = present
    if (appResumed) present()
    return true
}

/** Même contrôle que le compagnon, pour les aides qui tiennent l'activité. */
internal fun MainActivity.gererEchecOffreCurrent46(owner: LabCampaignContext?): Boolean =
    MainActivity.gererEchecOffreCurrent(this, owner)

// ---------------------------------------------------------------------------------------------
// Sortie (D7)
// ---------------------------------------------------------------------------------------------

/** « Se déconnecter… » : confirmation, puis fermeture et retour aux PC. */
internal fun MainActivity.confirmerSortieSession() {
    if (session == null && target == null) {
        showDevices()
        return
    }
    AlertDialog.Builder(this, R.style.Theme_Lume_Dialog)
        .setTitle("Quitter cette connexion ?")
        .setMessage("La session avec ${nomHoteSession()} sera fermée. Ce qui est ouvert sur le PC y reste.")
        .setPositiveButton("Se déconnecter") { _, _ ->
            DiagLog.add("session: sortie demandée par l'utilisateur")
            fermerConnexionLocale()
            showDevices("Session terminée.")
        }
        .setNegativeButton("Rester", null)
        .create()
        .show()
}

/** Ferme la connexion locale : moteur, tâches, reconnexion et interface de flux. */
@Suppress("DEPRECATION")
internal fun MainActivity.fermerConnexionLocale() {
    fermerSession()
    compatibility.close()
    reconnectFrame?.let { reconnectPanel.clear() }
    preparationActive = false
    preparation.visibility = View.GONE
    sessionActionVisible = false
    sessionActionPanel.visibility = View.GONE
    connexionManuellePage = null
    hud.visibility = View.GONE
    menuPill.visibility = View.GONE
    receiverRolePill.visibility = View.GONE
    binding.hudButton.visibility = View.GONE
    montrerLanceur(false)
    masquerControlesTactiles()
    physicalInput.releaseAll()
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    orientationPourSession(false)
}

/** Arrête le moteur et oublie la session ; les retards tardifs ne s'appliquent plus. */
private fun MainActivity.fermerSession() {
    userStopped = true
    sessionUiGeneration += 1
    connectionStartJob?.cancel()
    connectionStartJob = null
    reconnectRunnable?.let(ui::removeCallbacks)
    reconnectRunnable = null
    reconnectActivationJob?.cancel()
    reconnectActivationJob = null
    reconnecting = false
    reconnectAttempt = 0
    ui.removeCallbacks(reconnectDecision)
    reconnectPresentation.clear()
    ui.removeCallbacks(sansImage)
    ui.removeCallbacks(hudTick)
    basculeJob?.cancel()
    basculeJob = null
    basculeEnCours = false
    sessionActions.cancel()
    arreterPollingControle()
    stopTicketRefresh()
    controlAfterConnect = null
    resumeCompatibility = null
    session?.let { engine ->
        engine.release()
        renderer.clearImage()
        renderer.release()
    }
    session = null
    target = null
    sessionId = null
    activeCloudDevice = null
    activeCompatibilityRequest = null
    ecranCourant = null
    displayOfferState = null
    // Les choix propres à la session ne passent pas à la suivante.
    qualityChange.clear()
    audioChange.clear()
    sessionQualityOverride = null
    sessionAdvancedVideoMode = null
    advancedApplying = false
    advancedRoute = null
    settingsLoadGeneration += 1
    ecranVirtuelActif = false
    usageBeforeVirtual = null
    applicationBeforeVirtual = null
    sessionApplicationIdentity = null
    sessionUsage = NativeSessionUsage.GAME
    sessionPreferenceScope = null
}
