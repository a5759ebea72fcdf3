package cloud.miridex.lume

import android.content.Context
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/*
 * Mes PC et l'accueil perso (liste, sélection, fiche, lancement, reprise), le renommage et le
 * retrait d'un PC, et le réveil (Wake-on-LAN, relais), tels que l'activité les mène.
 */

/** Clé des préférences « lume » où la sélection en attente survit au prochain chargement. */
private const val UI_SELECTED_HOST = "ui_selected_host"

/** Clé où PcHost garde la dernière tentative de lancement d'un PC perso. */
private const val RECENT_PC_ATTEMPT = "recent_pc_attempt"

// ---------------------------------------------------------------------------------------------
// Mes PC et accueil perso
// ---------------------------------------------------------------------------------------------

/**
 * Revient à l'accueil perso (liste des PC, onglets) avec un message éventuel dans la ligne
 * d'état. Pendant une session, le flux continue derrière : l'utilisateur parcourt ses PC.
 */
internal fun MainActivity.showDevices(message: String? = null) {
    // La liste l'emporte sur la barrière de démarrage et sur l'accueil de connexion.
    bootstrapState.cancel()
    bootstrapSlow?.let(ui::removeCallbacks)
    bootstrapSlow = null
    bootstrapPanel.clear()
    loginPanel.visibility = View.GONE
    personalBrowsing = session != null && !userStopped
    if (personalBrowsing) montrerLanceur(false)
    val account = cloud.email
    val selected = personalInventoryCache.selected(account)
        ?: selectedPersonalPcId?.takeIf { id -> devices.any { it.id == id } }
    pcs.selectedPcId = selected
    pcs.afficher(devices, account, wakeBeacons, wakeBeaconLoadFailed, accountCapabilities)
    personalShell.afficher(devices, selected, accountCapabilities)
    personalShell.showRecentLaunches(recentLaunchStore.read(account))
    personalShell.visibility = View.VISIBLE
    personalShell.bringToFront()
    message?.let { status.text = it }
    status.visibility = View.VISIBLE
    actualiserBandeauSession()
    // Un lien reçu pendant la connexion attend la liste des PC pour se présenter.
    presenterDestination()
}

/**
 * Bandeau « session en cours » de l'accueil perso : affiché tant qu'une session vit pendant la
 * navigation, retiré (s'il était le sien) quand elle s'arrête.
 */
internal fun MainActivity.actualiserBandeauSession() {
    val engine = session
    if (engine != null && target != null && !userStopped) {
        val host = activeCloudDevice?.name ?: nomHoteSession()
        personalShell.showNotice("Session en cours sur $host · le flux continue pendant que tu parcours tes PC.", resume = true)
        bandeauSessionAffiche = true
    } else if (bandeauSessionAffiche) {
        personalShell.showNotice(null)
        bandeauSessionAffiche = false
    }
}

/** Carte de reprise : seulement quand la session en cours est celle du PC choisi. */
internal fun MainActivity.showPcResumeCardIfAvailable() {
    val selected = selectedPersonalPcId ?: personalShell.navigation.selectedHostId
    if (session != null && target != null && !userStopped && activeCloudDevice?.id == selected) {
        actualiserBandeauSession()
    }
}

/** Un redessin groupé de Mes PC et de l'accueil, au prochain tour de la boucle. */
internal fun MainActivity.markPersonalPcDirty() {
    if (personalPcDirty) return
    personalPcDirty = true
    ui.post {
        personalPcDirty = false
        if (isFinishing || isDestroyed) return@post
        pcs.afficher(devices, cloud.email, wakeBeacons, wakeBeaconLoadFailed, accountCapabilities)
        personalShell.afficher(devices, personalShell.navigation.selectedHostId, accountCapabilities)
        personalShell.showRecentLaunches(recentLaunchStore.read(cloud.email))
    }
}

/**
 * Après le choix d'un PC : la sélection en attente est gardée pour le prochain chargement, et
 * l'accueil montre les lancements récents et l'état de session de ce PC.
 */
internal fun MainActivity.updatePcSurfaceState(host: CloudDevice) {
    getSharedPreferences("lume", Context.MODE_PRIVATE).edit().putString(UI_SELECTED_HOST, host.id).apply()
    if (host.id != activeStream?.id) physicalDiagnostic = null
    personalShell.showRecentLaunches(recentLaunchStore.read(cloud.email))
    status.text = "${host.name} · ${host.inventoryLabel()}"
    actualiserBandeauSession()
}

/** Écran de choix du PC (onglet Mes PC), avec l'explication et le titre donnés. */
internal fun MainActivity.showPcChoice(message: String, status: String) {
    // The Mes PC tab shows no notice: the status line carries the message.
    showDevices("$status · $message")
    personalShell.navigate(PersonalRoot.HOSTS)
    personalShell.showNotice(message)
}

/**
 * Guide de la fiche d'un PC : un PC inconnu ou injoignable renvoie à l'aide « PC introuvable » ;
 * un PC joignable indique ce que la fiche lit.
 */
internal fun MainActivity.showPersonalGuideFlow(host: CloudDevice?) {
    // La lecture part de la fiche ouverte ; sans fiche, le PC donné.
    val current = (personalShell.detailRoute?.hostId ?: host?.id)?.let { id -> devices.firstOrNull { it.id == id } }
    if (current == null || current.inventoryCached || !current.online) {
        accountHelp.openHelp(HelpGuide.PC)
        accountHelp.visibility = View.VISIBLE
        accountHelp.bringToFront()
        return
    }
    status.text = "${current.name} · lecture des écrans et des fenêtres ouvertes…"
}

/** Relit la dernière tentative gardée (mémoire, sinon préférences) et la note au journal. */
internal fun MainActivity.updatePersonalPcRecentDiagnostics() {
    val snapshot = recentPersonalPcAttemptSnapshot
        ?: getSharedPreferences("lume", Context.MODE_PRIVATE).getString(RECENT_PC_ATTEMPT, null)
    recentPersonalPcAttemptSnapshot = snapshot
    DiagLog.add("pc perso: dernière tentative ${snapshot ?: "aucune"}${pcLaunchDiagnostics?.let { " · $it" } ?: ""}")
}

/** Second affichage du diagnostic récent : la ligne d'état, effacée avec lui. */
internal fun MainActivity.updateRecentPersonalPcDiagnostics(snapshot: String?) {
    status.text = snapshot?.let { "Dernière tentative · $it" } ?: "Diagnostic des lancements récents effacé."
}

/** Parcourir ses PC sans quitter la session (menu du flux). */
internal fun MainActivity.parcourirPendantSession() {
    if (session == null || userStopped) return showDevices()
    showDevices()
    personalShell.navigate(PersonalRoot.HOSTS)
}

/** « Reprendre la session » : retour au flux en cours, sinon l'accueil le dit. */
internal fun MainActivity.reprendreSessionCloud() {
    if (session == null || target == null || userStopped) {
        actualiserBandeauSession()
        personalShell.showNotice("Aucune session à reprendre. Choisis un PC à ouvrir.")
        return
    }
    personalBrowsing = false
    personalShell.visibility = View.GONE
    accountHelp.visibility = View.GONE
    enterSessionUi()
    montrerLanceur(false)
}

internal fun MainActivity.reprendreDepuisAccueil() = reprendreSessionCloud()

/** Suivi depuis l'accueil pendant une session : retour au flux. */
internal fun MainActivity.goBackToCloud() = reprendreSessionCloud()

/**
 * Suivi sans session : ce que le compte permet d'ouvrir. Les états sans PC passent par l'aide du
 * catalogue de l'accueil ; sinon l'onglet Mes PC propose le choix.
 */
internal fun MainActivity.startVirtualPcFollowup() {
    val state = when {
        !cloud.isLoggedIn() -> CloudCatalogState.NeedsLogin
        devicesLoadJob?.isActive == true -> CloudCatalogState.Loading
        devices.none { it.deviceKind == CloudDeviceKind.HELIO } -> CloudCatalogState.EmptyEligible
        else -> null
    }
    val help = personalShell.onCatalog
    if (state != null && help != null) return help(state, null)
    showPcChoice("Choisis le PC à ouvrir.", getString(R.string.personal_pc_title))
}

/** Relit l'inventaire pour un PC qui ne répond pas, sans quitter l'accueil. */
internal fun MainActivity.scannerHote(host: CloudDevice) {
    status.text = "Recherche de ${host.name}…"
    loadDevices(sessionPriority = session != null)
}

// ---------------------------------------------------------------------------------------------
// Lancement perso
// ---------------------------------------------------------------------------------------------

/** Vrai si le PC est encore, tel quel, dans l'inventaire vérifié du compte connecté. */
internal fun MainActivity.verifierInventairePersonnel(device: CloudDevice): Boolean =
    personalInventoryActionAllowed(device, devices.firstOrNull { it.id == device.id }, cloud.isLoggedIn())

/** Une action qui remplacerait la session en cours la fait d'abord confirmer. */
internal fun MainActivity.quitterAvantAction(label: String, action: () -> Unit) {
    if (session == null && target == null) return action()
    AlertDialog.Builder(this, R.style.Theme_Lume_Dialog)
        .setTitle("Quitter la session en cours ?")
        .setMessage("$label fermera la session avec ${nomHoteSession()}. Ce qui est ouvert sur le PC y reste.")
        .setPositiveButton("Quitter et continuer") { _, _ ->
            DiagLog.add("session: quittée pour « $label »")
            fermerConnexionLocale()
            action()
        }
        .setNegativeButton("Rester", null)
        .create()
        .show()
}

/** Panneau de préparation d'un lancement perso (hôte, état annoncé, mode ouvert). */
internal fun MainActivity.showPreparation(host: CloudDevice, health: String, windowsMode: PersonalLaunch) {
    preparationActive = true
    preparation.open(host.name, windowsMode)
    preparation.update(health)
    preparation.visibility = View.VISIBLE
    preparation.bringToFront()
}

/**
 * Ouvre un PC de l'accueil perso : bureau, application, second écran ou reprise, selon
 * l'intention mise en attente par l'accueil (le bureau sinon). Un PC éteint est réveillé avant
 * l'ouverture quand le service annonce une voie de réveil.
 */
internal fun MainActivity.lancerStream(
    pc: CloudDevice,
    retourApresGuide: Boolean,
    beginReplacementTransferWakeBridge: () -> Unit,
    clearReplacementTransferWakeBridge: () -> Unit,
    markPersonalPcDirty: () -> Unit,
    setPhysicalDiagnostic: (String?) -> Unit,
    activeStream: () -> CloudDevice?,
    setActiveStream: (CloudDevice?) -> Unit,
    showPreparation: (CloudDevice, String, PersonalLaunch) -> Unit,
    showPcChoice: (String, String) -> Unit,
    scanHost: (CloudDevice) -> Unit,
) {
    val title = getString(R.string.personal_pc_title)
    val launch = personalLaunchQueue.take(pc.id) ?: PersonalLaunch(pc.id, "desktop", "Bureau")
    // Un lancement parti n'a plus à ramener au PC après la fermeture d'un guide.
    if (retourApresGuide) returnPersonalPcAfterGuideActionAfterModalClosed = false
    val current = devices.firstOrNull { it.id == pc.id }
    if (current == null || !verifierInventairePersonnel(current)) {
        val message = if (current?.inventoryCached == true) {
            "Liste mémorisée · actualise Mes PC avant toute ouverture."
        } else "Ce PC n’est plus vérifié dans Mes PC. Actualise la liste avant de l’ouvrir."
        noterTentative(pc, message)
        return showPcChoice(message, title)
    }
    val wakeRoute = current.wakeAvailable || current.wakeLocalAvailable
    if (!current.online && !wakeRoute) {
        val message = "${current.name} n’est pas joignable. Réveil indisponible : ${wakeUnavailableReason(current.wakeStatus)}."
        noterTentative(current, message)
        showPcChoice(message, title)
        return scanHost(current)
    }
    // Même PC déjà diffusé : l'application s'ouvre dans la session, le second écran passe par
    // l'écran virtuel étendu, le bureau la reprend.
    val running = activeStream()
    if (running?.id == current.id && session != null && target != null && !userStopped) {
        if (launch.secondScreen) {
            reprendreSessionCloud()
            ouvrirEcranVirtuel(usage = VirtualDisplayUsage.DESKTOP_EXTEND)
        } else if (launch.appId != null && launch.appId != "desktop") {
            personalBrowsing = false
            personalShell.visibility = View.GONE
            lancerApp(launch.appId, launch.appName ?: launch.appId)
        } else reprendreSessionCloud()
        return
    }
    val objective = launch.appName ?: if (launch.secondScreen) "un second écran" else "ce PC"
    quitterAvantAction("Ouvrir $objective sur ${current.name}") {
        setPhysicalDiagnostic(null)
        if (current.online) clearReplacementTransferWakeBridge() else beginReplacementTransferWakeBridge()
        setActiveStream(current)
        markPersonalPcDirty()
        showPreparation(
            current,
            if (current.online) "Préparation de la connexion…" else "PC en veille · demande de réveil…",
            launch,
        )
        noterTentative(current, if (current.online) "ouverture" else "réveil puis ouverture")
        demarrerLancementPersonnel(launch)
    }
}

/**
 * Démarre un lancement perso vérifié : l'intention reste en attente pour la session qui s'ouvre ;
 * un PC en ligne se connecte, un PC en veille est réveillé d'abord.
 */
internal fun MainActivity.demarrerLancementPersonnel(launch: PersonalLaunch) {
    val device = devices.firstOrNull { it.id == launch.hostId }
    if (device == null || !verifierInventairePersonnel(device)) {
        personalLaunchQueue.clear()
        showPcChoice(
            "Ce PC n’est plus vérifié dans Mes PC. Actualise la liste avant de l’ouvrir.",
            getString(R.string.personal_pc_title),
        )
        return
    }
    personalLaunchQueue.clear()
    personalLaunchQueue.put(launch)
    // La session qui s'ouvre prend l'usage et l'application du lancement (sans application : le bureau).
    prendreUsageDuLancement(launch.appId ?: "desktop")
    activeStream = device
    if (!preparationActive) {
        showPreparation(device, if (device.online) "Préparation de la connexion…" else "PC en veille · demande de réveil…", launch)
    }
    if (device.online) return connectTo(device)
    if (!device.wakeAvailable && !device.wakeLocalAvailable) {
        personalLaunchQueue.clear()
        mettreAJourPreparation("Réveil indisponible : ${wakeUnavailableReason(device.wakeStatus)}.", alerte = true)
        return
    }
    val attempt = connectionAttemptEpoch.next()
    activeCloudDevice = device
    wakingDeviceId = device.id
    status.text = "Réveil de ${device.name}…"
    lifecycleScope.launch { runWakeThenConnect(this, device, attempt) }
}

/**
 * Connexion à un PC du compte : ticket relais puis session. Une nouvelle tentative rend les
 * précédentes caduques.
 */
internal fun MainActivity.connectTo(device: CloudDevice) {
    clearReplacementTransferWakeBridge()
    val attempt = connectionAttemptEpoch.next()
    activeCloudDevice = device
    activeStream = device
    cloud.lastDeviceId = device.id
    status.text = "Préparation de la connexion à ${device.name}…"
    mettreAJourPreparation("Vérification de l’accès à ${device.name}…")
    val action = ConnectToAction(this, device, attempt)
    lifecycleScope.launch { action(this) }
}

/** Garde la dernière tentative (mémoire et préférences) pour les vues de diagnostic. */
private fun MainActivity.noterTentative(host: CloudDevice, detail: String) {
    val snapshot = "${host.name} · $detail · ${java.text.DateFormat.getTimeInstance().format(java.util.Date())}"
    recentPersonalPcAttemptSnapshot = snapshot
    pcLaunchDiagnostics = detail
    PcHost.writeRecentAttemptSnapshot(pcs, this, snapshot)
}

// ---------------------------------------------------------------------------------------------
// Renommer, retirer un PC
// ---------------------------------------------------------------------------------------------

/** « Renommer ce PC… » : un dialogue à la fois, lié au compte qui l'a ouvert. */
internal fun MainActivity.renommerPC(pc: CloudDevice) {
    if (renameDialog?.isShowing == true) return
    val owner = cloud.email.takeIf { cloud.isLoggedIn() && it.isNotEmpty() }
        ?: return showLogin("Connecte-toi pour renommer tes PC.", false)
    val generation = ++renameGeneration
    val ref = Ref.ObjectRef<HostRenameDialog?>()
    val dialog = HostRenameDialog(this, pc.name, RenameDeviceCallback(this, generation, owner, ref, pc))
    ref.element = dialog
    dialog.onDismiss = ClearRenameDialogAction(this, ref)
    renameDialog = dialog
    dialog.show()
}

/** « Gérer l’association… » : confirmation, puis retrait du PC du compte. */
internal fun MainActivity.gererAssociationPC(pc: CloudDevice) {
    if (associationDialog?.isShowing == true) return
    val owner = cloud.email.takeIf { cloud.isLoggedIn && it.isNotEmpty() }
        ?: return showLogin("Connecte-toi pour gérer tes PC.", false)
    val generation = ++associationGeneration
    val ref = Ref.ObjectRef<AssociationRemovalDialog>()
    val dialog = AssociationRemovalDialog(
        this,
        pc.name,
        activeCloudDevice?.id == pc.id && target != null,
        AssociationRemovalStarter(this, generation, owner, ref, pc),
    )
    ref.element = dialog
    dialog.onDismiss = AssociationDialogReset(this, ref)
    associationDialog = dialog
    dialog.show()
}

// ---------------------------------------------------------------------------------------------
// Réveil (Wake-on-LAN) et relais
// ---------------------------------------------------------------------------------------------

/**
 * Guide de réveil. Le PC est celui de la fiche ouverte, sinon le PC choisi. `cloudWakeSetupOnly`
 * s'en tient au guide ; sinon le PC est vérifié (et peut recevoir un seul réveil). À la fermeture,
 * `onClosed` est appelé une fois.
 */
internal fun MainActivity.showWakeOnLan(
    title: String,
    cloudWakeSetupOnly: Boolean = false,
    returnToPersonalPc: Boolean = false,
    onClosed: () -> Unit = {},
) {
    val hostId = personalShell.detailRoute?.hostId ?: selectedPersonalPcId
    val host = hostId?.let { id -> devices.firstOrNull { it.id == id && it.deviceKind == CloudDeviceKind.HELIO } }
    ouvrirGuideReveil(title, host, cloudWakeSetupOnly || host == null, returnToPersonalPc, onClosed)
}

/** « Réveil et configuration » d'un PC : vérification de sa voie de réveil. */
internal fun MainActivity.ouvrirReveil(device: CloudDevice) {
    ouvrirGuideReveil(getString(R.string.personal_pc_wake_setup_title), device, false, true) {
        returnToPersonalPcAfterGuideActionAfterModalClosed()
    }
}

private fun MainActivity.ouvrirGuideReveil(
    title: String,
    host: CloudDevice?,
    guideOnly: Boolean,
    returnToPersonalPc: Boolean,
    onClosed: () -> Unit,
) {
    val flow = wakeSetup
    returnPersonalPcAfterGuideActionAfterModalClosed = returnToPersonalPc
    if (returnToPersonalPc) selectedPersonalPcDetailHost = host ?: selectedPersonalPcDetailHost
    flow.onClosed = {
        flow.onClosed = null
        onClosed()
    }
    status.text = title
    if (guideOnly) flow.guide(host) else flow.status(host ?: return flow.guide())
    // Sans compte actif (ou pendant une session), le guide refuse de s'ouvrir.
    if (!flow.isShowing) {
        flow.onClosed = null
        returnPersonalPcAfterGuideActionAfterModalClosed = false
        status.text = "Réveil : connecte-toi à ton compte, hors session, pour configurer tes PC."
    }
}

/** Après la fermeture du guide de réveil : retour à la fiche du PC d'où il a été ouvert. */
internal fun MainActivity.returnToPersonalPcAfterGuideActionAfterModalClosed() {
    if (!returnPersonalPcAfterGuideActionAfterModalClosed) return
    returnPersonalPcAfterGuideActionAfterModalClosed = false
    val host = selectedPersonalPcDetailHost?.let { h -> devices.firstOrNull { it.id == h.id } } ?: return
    detailDetourInFlight = true
    personalShell.visibility = View.VISIBLE
    personalShell.bringToFront()
    personalShell.openHostDetails(host)
}

/** Relais de réveil du compte (guide, étape des relais). */
internal fun MainActivity.ouvrirConfigurationWakeBeacon() {
    wakeSetup.guide(null, 1)
}

internal fun MainActivity.renommerWakeBeacon(beacon: WakeBeacon) {
    wakeSetup.rename(beacon)
}

internal fun MainActivity.retirerWakeBeacon(beacon: WakeBeacon) {
    wakeSetup.remove(beacon)
}

/** Fin du maintien d'écran pendant le réveil d'un PC qui remplace le flux. */
internal fun MainActivity.clearReplacementTransferWakeBridge() {
    replacementTransferWakeBridge?.end()
    replacementTransferWakeBridge = null
}

/**
 * Pendant qu'un PC se réveille pour prendre la place du flux, l'écran reste allumé ; le pont se
 * ferme à la connexion, à l'annulation ou au bout du délai de réveil.
 */
internal class ReplacementTransferWakeBridge private constructor(private val activity: MainActivity) {
    private var open = true
    private val expiry = Runnable { if (activity.replacementTransferWakeBridge === this) activity.clearReplacementTransferWakeBridge() else end() }

    fun end() {
        if (!open) return
        open = false
        activity.ui.removeCallbacks(expiry)
        // Une session vivante garde son propre maintien d'écran.
        if (activity.session == null) activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    class Factory(private val maxWaitMs: Long = 120_000L) {
        fun begin(activity: MainActivity): ReplacementTransferWakeBridge {
            activity.replacementTransferWakeBridge?.end()
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            return ReplacementTransferWakeBridge(activity).also { activity.ui.postDelayed(it.expiry, maxWaitMs) }
        }
    }
}
