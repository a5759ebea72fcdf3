package cloud.miridex.lume

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

// Menu de session : lanceur, programmes en cours, contrôle multi-récepteur, participants et profils.

// ---------------------------------------------------------------------------------------------
// Lanceur
// ---------------------------------------------------------------------------------------------

/**
 * Ouvre (ou referme) le menu de session. `replay` revient au menu sans relire le catalogue (retour
 * d'un flux de contrôle ou de participants) ; `autoriserPremiersPas` permet l'ouverture pendant les
 * premiers pas de la session, avant que la connexion soit établie (fermeture du panneau d'écran
 * virtuel pendant une relance).
 */
internal fun MainActivity.montrerLanceur(
    ouvrir: Boolean = true,
    replay: Boolean = false,
    autoriserPremiersPas: Boolean = false,
) {
    if (!ouvrir) {
        launcher.visibility = View.GONE
        // Retour au flux : les commandes du stream reprennent si rien d'autre ne le couvre.
        if (session != null && !panneauOuvert()) appliquerModeControleStream()
        return
    }
    val engine = session ?: return
    if (target == null || userStopped || personalBrowsing) return
    if (!autoriserPremiersPas && !engine.estConnectee()) return
    val dejaVisible = launcher.visibility == View.VISIBLE
    launcher.sessionSummary = buildString {
        append(activeCloudDevice?.name ?: "PC distant")
        append(" · ")
        append(sessionUsage.label)
    }
    launcher.effectiveRole = when {
        activeFriendInviteId != null -> "Invité Friends · droits fixés par l’hôte"
        engine.canControl -> "Contrôleur · clavier, souris et manette"
        else -> "Spectateur · image seulement"
    }
    launcher.canBrowse = activeFriendInviteId == null && activeCloudDevice != null && cloud.isLoggedIn()
    launcher.virtualOperationNote =
        if (ecranVirtuelActif) "Un écran virtuel Lume est actif sur ce PC." else null
    launcher.receiverRoleActionLabel = when {
        !multiReceiverSupported -> null
        engine.canControl -> "Passer les commandes"
        else -> "Demander le contrôle"
    }
    // Un menu déjà affiché garde son niveau (catalogue ouvert) sauf retour explicite au menu.
    if (!dejaVisible || replay) launcher.showMenu()
    launcher.visibility = View.VISIBLE
    // Le lanceur est posé dans son SessionOverlayFrame : c'est le cadre qui passe devant.
    (launcher.parent as? View ?: launcher).bringToFront()
    if (!replay && launcherJob?.isActive != true) chargerLanceur()
}

/** Relit le catalogue et les programmes lancés pour la session courante. */
internal fun MainActivity.chargerLanceur(ouvrir: Boolean = false) {
    val engine = session ?: return
    val cible = target ?: return
    launcherJob?.cancel()
    val loader = LauncherLoader(cible, this, engine, sessionUiGeneration, ouvrir)
    launcherJob = lifecycleScope.launch { loader.load() }
}

/** Lance une application du catalogue sur le PC, puis bascule le flux sur son écran. */
internal fun MainActivity.lancerApp(id: String, nom: String) {
    val engine = session ?: return
    val cible = target ?: return
    if (!engine.canControl) {
        Toast.makeText(this, "Demande le contrôle du PC avant de lancer une application.", Toast.LENGTH_LONG).show()
        return
    }
    if (sessionActions.busy) {
        Toast.makeText(this, "Une action est déjà en cours sur ce PC.", Toast.LENGTH_SHORT).show()
        return
    }
    // Le propriétaire et le PC sont lus au départ : le lancement récent n'est enregistré que
    // s'ils n'ont pas changé à l'arrivée du résultat.
    val recentOwner = cloud.email
    val recentHost = activeCloudDevice?.id
    launcher.visibility = View.GONE
    sessionActionVisible = true
    sessionActionPanel.openOperation(
        activeCloudDevice?.name ?: "PC distant",
        if (id == "desktop") "Voir le bureau" else "Lancer $nom",
        "Demande envoyée à Helio…",
        readOnly = false,
    )
    sessionActionPanel.visibility = View.VISIBLE
    sessionActionPanel.bringToFront()
    val started = sessionActions.start(
        LancerAppCheck(sessionUiGeneration, cible, this),
        { lancerAppLaunch(cible, id) },
        LancerAppResult(this, cible, id, nom, recentOwner, recentHost),
    )
    if (!started) sessionActionPanel.operationFailed("Lancement non envoyé : la session a changé. Reviens au menu.")
}

// ---------------------------------------------------------------------------------------------
// Programmes en cours
// ---------------------------------------------------------------------------------------------

/**
 * Ouvre les fenêtres du PC : celles de la session en cours, ou celles d'un PC choisi depuis
 * l'accueil (la cible est alors résolue par le compte).
 */
internal fun MainActivity.ouvrirProgrammes(device: CloudDevice? = null) {
    val source = if (device == null) target ?: return else null
    runningReads.cancel()
    runningCommands.cancel()
    val route = MainActivity.RunningRoute(device, source)
    runningRoute = route
    if (source != null) launcher.visibility = View.GONE
    runningAppsPanel.setControlAllowed(commandeFenetreAutorisee(route))
    runningAppsPanel.visibility = View.VISIBLE
    runningAppsPanel.bringToFront()
    chargerProgrammes()
}

/** Relit les fenêtres de la route courante ; une lecture en cours est remplacée. */
internal fun MainActivity.chargerProgrammes() {
    val route = runningRoute ?: return
    if (!routeCourante(route)) return
    runningReads.cancel()
    runningReads.start(RouteCurrentCheck(this, route), RunningAppsLoader(route, this)::load, RunningAppsCallback(this, route))
}

/**
 * La route est celle du panneau affiché, et pour une route de session, la session n'a pas changé
 * de cible ni été arrêtée.
 */
internal fun MainActivity.routeCourante(route: MainActivity.RunningRoute): Boolean {
    if (runningRoute !== route) return false
    val source = route.source ?: return true
    return source == target && session != null && !userStopped
}

/**
 * Les commandes de fenêtre exigent le contrôle : dans la session, ce récepteur doit être
 * contrôleur ; depuis l'accueil, le compte doit être connecté et aucun autre appareil ne doit
 * tenir les commandes d'une session ouverte ici sur ce même PC.
 */
internal fun MainActivity.commandeFenetreAutorisee(route: MainActivity.RunningRoute): Boolean {
    if (!routeCourante(route) || activeFriendInviteId != null) return false
    val source = route.source
    if (source != null) return session?.canControl == true
    val device = route.device ?: return false
    val engine = session
    return cloud.isLoggedIn() && (engine == null || activeCloudDevice?.id != device.id || engine.canControl)
}

/**
 * Ferme le panneau des programmes. `confirmationRequise` marque une sortie demandée par
 * l'utilisateur : une commande encore sans réponse de Helio est signalée, et une route de
 * session revient au menu.
 */
internal fun MainActivity.fermerProgrammes(confirmationRequise: Boolean = false) {
    val route = runningRoute
    if (confirmationRequise && runningCommands.busy) {
        Toast.makeText(
            this,
            "La dernière commande n’a pas encore été confirmée par Helio. Vérifie l’état du PC.",
            Toast.LENGTH_LONG,
        ).show()
    }
    runningRoute = null
    runningReads.cancel()
    runningCommands.cancel()
    runningAppsPanel.visibility = View.GONE
    if (confirmationRequise && route?.source != null && session != null) montrerLanceur(replay = true)
}

/** Met une fenêtre au premier plan ; depuis le lanceur, la route de la session est prise. */
internal fun MainActivity.focaliserProgramme(app: RunningApp) {
    val route = runningRoute?.takeIf { routeCourante(it) }
        ?: MainActivity.RunningRoute(null, target ?: return).also { runningRoute = it }
    if (!commandeFenetreAutorisee(route)) {
        runningAppsPanel.setControlAllowed(false)
        Toast.makeText(this, "Commandes de fenêtre indisponibles : tu n’as pas le contrôle de ce PC.", Toast.LENGTH_LONG).show()
        return
    }
    runningCommands.start(
        RouteCurrentCheck(this, route),
        { SignalingClient().focusApp(cibleProgrammes(route), app.hwnd) },
        FocaliserProgrammeCallback(this, route),
    )
}

/** Demande confirmation avant de fermer un programme sur le PC, puis relit la liste. */
internal fun MainActivity.confirmerFermetureProgramme(app: RunningApp) {
    val route = runningRoute ?: return
    if (!commandeFenetreAutorisee(route) || runningCommands.busy) return
    AlertDialog.Builder(this, R.style.Theme_Lume_Dialog)
        .setTitle("Fermer « ${app.displayTitle} » ?")
        .setMessage("Helio ferme cette fenêtre sur le PC. Ce qui n’est pas enregistré dans ce programme peut être perdu.")
        .setNegativeButton("Annuler", null)
        .setPositiveButton("Fermer") { _, _ ->
            if (!routeCourante(route) || !commandeFenetreAutorisee(route)) return@setPositiveButton
            runningCommands.start(
                RouteCurrentCheck(this, route),
                { SignalingClient().closeApp(cibleProgrammes(route), app.hwnd) },
                { result: Result<CloseAppResult> ->
                    result.onSuccess { fermeture ->
                        when (fermeture) {
                            is CloseAppResult.Fermee -> Toast.makeText(
                                this,
                                if (fermeture.lecturePrecedenteStoppee) {
                                    "« ${app.displayTitle} » fermé. L’écran virtuel lancé pour lui est arrêté."
                                } else {
                                    "« ${app.displayTitle} » fermé selon Helio."
                                },
                                Toast.LENGTH_LONG,
                            ).show()
                            is CloseAppResult.Refusee -> runningAppsPanel.erreur(
                                "Helio a refusé de fermer « ${app.displayTitle} »" +
                                    (fermeture.detail?.let { " : $it" } ?: "."),
                            )
                            CloseAppResult.EchecOuIndisponible -> runningAppsPanel.erreur(
                                "Mets Helio à jour pour fermer les fenêtres de ce PC.",
                            )
                        }
                    }.onFailure { runningAppsPanel.erreur(MessageErreur.pour(this, it, "fermer ce programme")) }
                    // Relue après une fermeture ; un refus ou un échec reste affiché (une lecture l'effacerait).
                    if (result.getOrNull() is CloseAppResult.Fermee) chargerProgrammes()
                },
            )
        }
        .create()
        .show()
}

// Cible des commandes : la source de la session, sinon celle que le compte donne pour le PC.
private suspend fun MainActivity.cibleProgrammes(route: MainActivity.RunningRoute): ConnectionTarget =
    route.source ?: cloud.connectionTarget(checkNotNull(route.device) { "PC absent" })

// ---------------------------------------------------------------------------------------------
// Contrôle multi-récepteur
// ---------------------------------------------------------------------------------------------

// Instantané de la session courante, comparé par les contrôles « toujours d'actualité ».
private fun MainActivity.instantaneSession(engine: WebRtcSession, cible: ConnectionTarget) =
    LabCampaignContext(engine, cible, activeCloudDevice?.id, sessionUiGeneration, loginGeneration)

/** Lit les demandes de contrôle adressées à ce récepteur tant qu'il est contrôleur. */
internal fun MainActivity.demarrerPollingControle() {
    val engine = session ?: return
    val cible = target ?: return
    val id = engine.currentSessionId ?: return
    if (!multiReceiverSupported || !engine.canControl || userStopped) return
    if (controlPollingJob?.isActive == true && controlPollingSessionId == id) return
    arreterPollingControle()
    val owner = instantaneSession(engine, cible)
    controlPollingSessionId = id
    controlPollingJob = lifecycleScope.launch { demarrerPollingControle(owner, engine, id, cible) }
}

internal fun MainActivity.arreterPollingControle() {
    controlPollingJob?.cancel()
    controlPollingJob = null
    controlPollingSessionId = null
}

/** La connexion demandée « puis demande de contrôle » est établie : la demande part. */
internal fun MainActivity.demanderControleApresConnexion() {
    val voulu = controlAfterConnect ?: return
    controlAfterConnect = null
    val engine = session ?: return
    // Comparé par adresse d'agent : un ticket relais renouvelé entre-temps reste le même PC.
    if (voulu.baseUrl() != target?.baseUrl() || engine.canControl) return
    demanderControle()
}

/** Un spectateur demande les commandes ; un contrôleur ouvre directement le flux de contrôle. */
internal fun MainActivity.demanderControle() {
    val engine = session ?: return
    if (engine.canControl) {
        ouvrirControleSession()
        return
    }
    if (ouvrirFluxControle(engine, retourMenu = true)) sessionControlFlow.ask()
}

/** Ouvre le flux de contrôle (passer les commandes, ou les demander). */
internal fun MainActivity.ouvrirControleSession() {
    val engine = session ?: return
    ouvrirFluxControle(engine, retourMenu = true)
}

/** Une demande de contrôle est arrivée pendant le polling : accepter ou refuser. */
internal fun MainActivity.afficherDecisionControle(
    target: ConnectionTarget,
    controllerSessionId: String,
    request: NativeControlTransferRequest,
) {
    val engine = session ?: return
    if (engine.currentSessionId != controllerSessionId || !engine.canControl) return
    if (ouvrirFluxControle(engine, retourMenu = false, demandee = target)) sessionControlFlow.review(request)
}

// Ouvre SessionControlFlow sur la session courante ; false si rien n'a été ouvert.
private fun MainActivity.ouvrirFluxControle(
    engine: WebRtcSession,
    retourMenu: Boolean,
    demandee: ConnectionTarget? = null,
): Boolean {
    val cible = demandee ?: target ?: return false
    val id = engine.currentSessionId
    if (id == null || userStopped) return false
    if (!multiReceiverSupported) {
        Toast.makeText(
            this,
            "Le transfert n’est pas disponible sur ce PC. Ferme la connexion sur l’autre appareil avant de réessayer.",
            Toast.LENGTH_LONG,
        ).show()
        return false
    }
    val controller = engine.canControl
    val owner = instantaneSession(engine, cible)
    val devenir = ControlSessionBecomeController(controller, this, owner, engine, id)
    launcher.visibility = View.GONE
    sessionParticipantsFlow.close()
    sessionControlFlow.open(
        controller = controller,
        current = ControlSessionCurrentCheck(this, owner, engine, id, controller),
        service = ControlSessionServiceImpl(this, cible, owner, engine, id, controller),
        // Un jeton accordé, ou null quand Helio annonce des commandes libres.
        consume = { jeton ->
            if (jeton != null) {
                devenir(jeton)
            } else if (MainActivity.ouvrirControleSessionCurrent(this, owner, engine, id, controller) && !controller) {
                devenirControleur(null)
            }
        },
        handover = ControlSessionBecomeViewer(controller, this, owner, engine, id),
        watch = { if (!panneauOuvert()) appliquerModeControleStream() },
        returned = if (retourMenu) {
            ControlSessionShowLauncher(this, owner, engine, id, controller)
        } else {
            { if (!panneauOuvert()) appliquerModeControleStream() }
        },
    )
    return sessionControlFlow.isShowing
}

/**
 * Prend les commandes : la prochaine offre part en contrôleur avec le jeton accordé (ou sans
 * jeton quand les commandes sont libres) et la session se reconnecte.
 */
internal fun MainActivity.devenirControleur(controllerSessionId: String?) {
    val engine = session ?: return
    val cible = target ?: return
    arreterPollingControle()
    controlRevokedSessionId = null
    engine.prepareReceiverRole(NativeReceiverRole.CONTROLLER, controllerSessionId)
    receiverRolePill.text = "Contrôleur · prise des commandes…"
    DiagLog.add("multi-recepteur: prise des commandes, nouvelle offre contrôleur")
    startSession(cible, "Prise des commandes…")
}

/** Les commandes sont passées à l'autre appareil : ce récepteur continue à regarder. */
internal fun MainActivity.devenirSpectateur() {
    val engine = session ?: return
    arreterPollingControle()
    engine.prepareReceiverRole(NativeReceiverRole.SPECTATOR)
    receiverRolePill.text = "Spectateur · demander le contrôle"
    appliquerModeControleStream()
    DiagLog.add("multi-recepteur: commandes passées, ce récepteur devient spectateur")
    Toast.makeText(this, "Commandes passées. Tu continues à regarder.", Toast.LENGTH_LONG).show()
}

// ---------------------------------------------------------------------------------------------
// Participants
// ---------------------------------------------------------------------------------------------

/** Feuille « Participants et accès » de la session courante. */
internal fun MainActivity.ouvrirParticipantsSession() {
    val engine = session ?: return
    val cible = target ?: return
    val id = engine.currentSessionId ?: return
    if (userStopped) return
    val controller = engine.canControl
    val guest = activeFriendInviteId != null
    val owner = instantaneSession(engine, cible)
    val device = activeCloudDevice
    val mayManage = device != null && !guest && !proSessionActive && cloud.isLoggedIn()
    val info = SessionParticipantsContext(
        host = device?.name ?: "PC distant",
        deviceId = device?.id,
        source = when {
            guest -> "Accès Friends"
            proSessionActive -> "Lume Pro"
            device != null -> "Mes PC · compte ${cloud.email ?: "Lume"}"
            else -> "Connexion locale"
        },
        role = if (controller) "contrôleur (clavier, souris, manette)" else "spectateur (image seulement)",
        mayManage = mayManage,
        mayTransfer = multiReceiverSupported && !guest,
    )
    launcher.visibility = View.GONE
    sessionControlFlow.close()
    sessionParticipantsFlow.open(
        info = info,
        current = ParticipantsSessionCurrentCheck(this, owner, engine, id, controller, guest),
        read = { loadParticipantsSessionAccess(mayManage, this, owner, engine, id, controller, guest) },
        // Sans PC du compte, la gestion n'est jamais proposée (mayManage faux) : rien à inviter.
        invite = device?.let { ParticipantsManageAction(it, mayManage, engine, this, owner, id, controller, guest) } ?: {},
        manage = device?.let { ParticipantsManageNamedAction(it, mayManage, engine, this, owner, id, controller, guest) }
            ?: { _: String -> },
        transfer = ParticipantsControlAction(controller, this, owner, engine, id, guest),
        leave = ParticipantsExitAction(this, owner, engine, id, controller, guest),
        returned = ParticipantsGuestAction(guest, this, owner, engine, id, controller),
    )
}

/** Forme d'instance de [MainActivity.ouvrirParticipantsSessionCurrent]. */
internal fun MainActivity.ouvrirParticipantsSessionCurrent(
    owner: LabCampaignContext,
    engine: WebRtcSession,
    id: String,
    controller: Boolean,
    guest: Boolean,
): Boolean = MainActivity.ouvrirParticipantsSessionCurrent(this, owner, engine, id, controller, guest)

// ---------------------------------------------------------------------------------------------
// Profils
// ---------------------------------------------------------------------------------------------

// Identité d'hôte des profils : le PC du compte, sinon l'adresse de l'agent.
private fun MainActivity.identiteHoteProfil(cible: ConnectionTarget): String =
    activeCloudDevice?.id ?: when (cible) {
        is ConnectionTarget.RelayTicket -> cible.deviceId
        is ConnectionTarget.Relay -> cible.host
        is ConnectionTarget.DirectIP -> "${cible.host}:${cible.port}"
    }

/** Charge le profil effectif de la session pour la cible, l'usage et l'application lancée. */
internal fun MainActivity.chargerProfilSession(
    target: ConnectionTarget,
    usage: NativeSessionUsage,
    application: String?,
) {
    val scope = AndroidSessionPreferenceScope(identiteHoteProfil(target), usage, application)
    sessionUsage = usage
    sessionApplicationIdentity = application
    sessionPreferenceScope = scope
    sessionPreferences = sessionPreferencesStore.load(scope, valeursMigrationSession(usage))
    // La qualité du profil devient celle du flux, à la prochaine offre.
    sessionQualityOverride = null
    qualite = sessionPreferences.quality
    activeCompatibilityRequest = activeCompatibilityRequest?.copy(quality = qualite)
    DiagLog.add("profil: ${scope.usage.wireName}${if (scope.isApplicationSpecific) " (application)" else ""} chargé")
}

/**
 * Ouvre les profils d'un PC (et d'une de ses applications) depuis l'accueil, ou ceux de la
 * session en cours sans argument.
 */
internal fun MainActivity.ouvrirProfils(device: CloudDevice? = null, account: LaunchTarget? = null) {
    val sessionScope: AndroidSessionPreferenceScope? = sessionPreferenceScope
        ?: target?.let { AndroidSessionPreferenceScope(identiteHoteProfil(it), sessionUsage, sessionApplicationIdentity) }
    val base = when {
        device != null -> AndroidSessionPreferenceScope(
            device.id,
            if (account != null) NativeSessionUsage.GAME else NativeSessionUsage.DESKTOP,
            account?.id?.takeIf { it != "desktop" },
        )
        sessionScope != null -> sessionScope
        else -> {
            Toast.makeText(this, "Choisis un PC pour modifier ses profils.", Toast.LENGTH_LONG).show()
            return
        }
    }
    // Un usage non mémorisé (diagnostic) s'ouvre sur le profil de jeu.
    val scope = if (base.usage.persists) base else base.copy(usage = NativeSessionUsage.GAME)
    val hostName = device?.name ?: activeCloudDevice?.name ?: "PC distant"
    val activeSummary = when {
        session == null -> "Aucune session liée à cet écran."
        device != null && activeCloudDevice?.id != device.id -> "La session en cours concerne un autre PC."
        else -> "Session en cours : ${sessionUsage.label} · ${ProfilesPanel.summary(sessionPreferences).replace('\n', ' ')}"
    }
    profilesConfirmation?.dismiss()
    profilesConfirmation = null
    profilesActions.cancel()
    val route = MainActivity.ProfilesRoute(scope, cloud.email)
    profilesRoute = route
    profilesPanel.open(scope, hostName, activeSummary)
    profilesPanel.visibility = View.VISIBLE
    profilesPanel.bringToFront()
    lireProfil(scope)
}

/** Le panneau des profils est ouvert sur cette route, pour le même compte. */
internal fun MainActivity.profilCourant(route: MainActivity.ProfilesRoute): Boolean =
    profilesRoute === route && profilesPanel.visibility == View.VISIBLE && route.account == cloud.email

/** Lit le profil d'une portée ; une lecture en cours est remplacée. */
internal fun MainActivity.lireProfil(scope: AndroidSessionPreferenceScope) {
    val route = profilesRoute ?: return
    if (!profilCourant(route)) return
    profilesActions.cancel()
    profilesPanel.loading(scope)
    val fallback = valeursMigrationSession(scope.usage)
    val started = profilesActions.start(
        LireProfilCheck(this, route),
        { lireProfilResolution(scope, fallback) },
        ProfileLoadResult(this),
    )
    if (!started) profilesPanel.failure()
}

/** Enregistre le profil d'une portée, ou supprime sa surcharge quand `settings` est null. */
internal fun MainActivity.ecrireProfil(scope: AndroidSessionPreferenceScope, settings: AndroidSessionPreferences?) {
    val route = profilesRoute ?: return
    if (!profilCourant(route) || profilesActions.busy) return
    profilesPanel.pending()
    val inherited = valeursMigrationSession(scope.usage)
    val started = profilesActions.start(
        ProfilCourantCheck(this, route),
        { ecrireProfilEtResoudre(settings, scope, inherited) },
        ProfilEcritCallback(this, settings),
    )
    if (!started) profilesPanel.failure()
}

/** Un brouillon modifié n'est abandonné qu'après confirmation. */
internal fun MainActivity.confirmerAbandonProfil(action: () -> Unit) {
    if (!profilesPanel.hasDraftChanges) {
        action()
        return
    }
    if (profilesConfirmation?.isShowing == true) return
    val route = profilesRoute
    val dialog = AlertDialog.Builder(this, R.style.Theme_Lume_Dialog)
        .setTitle("Abandonner les modifications ?")
        .setMessage("Le profil modifié n’a pas été enregistré. Il sera perdu.")
        .setNegativeButton("Continuer l’édition", null)
        .setPositiveButton("Abandonner") { _, _ -> if (profilesRoute === route) action() }
        .create()
    profilesConfirmation = dialog
    dialog.setOnDismissListener { if (profilesConfirmation === dialog) profilesConfirmation = null }
    dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus() }
    dialog.show()
}

/** Ferme les profils ; `animateDown` les fait glisser vers le bas (retour arrière). */
internal fun MainActivity.fermerProfils(animateDown: Boolean = false) {
    profilesActions.cancel()
    profilesConfirmation?.dismiss()
    profilesConfirmation = null
    profilesRoute = null
    val panel = profilesPanel
    val masquer = {
        // Une réouverture pendant l'animation garde le panneau.
        if (profilesRoute == null) {
            panel.visibility = View.GONE
            panel.clear()
        }
        panel.translationY = 0f
        if (session != null && !panneauOuvert()) appliquerModeControleStream()
    }
    if (animateDown && panel.visibility == View.VISIBLE && LumeMenuMotion.enabled(this)) {
        panel.animate().cancel()
        panel.animate().translationY(panel.height.toFloat()).setDuration(180L).withEndAction { masquer() }.start()
    } else {
        masquer()
    }
}
