package cloud.miridex.lume

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref

// Panneau du mode perso : créé masqué, câblé aux actions de l'activité puis ancré.
private class PersonalShellFactory(private val activity: MainActivity) :
    () -> PersonalShellPanel {

    override fun invoke(): PersonalShellPanel {
        val activity = activity
        val shell =
            PersonalShellPanel(activity, activity.pcs).apply {
                // Starts hidden so anchoring it at lazy creation does not show it.
                visibility = View.GONE
                // Without a session this starts the Virtual PC follow-up; with one it returns to
                // the cloud.
                onVirtualFollowup = { if (activity.session == null) activity.startVirtualPcFollowup() else activity.goBackToCloud() }
                onPair = { activity.ouvrirAppairage() }
                onAccount = {
                    activity.showLogin("Connecte-toi à ton compte Nimbus Demo pour accéder à tes PC Cloud.", false)
                }
                onFriends = { activity.showFriends() }
                onResumeSession = { activity.reprendreSessionCloud() }
                onManageAssociation = { pc -> activity.gererAssociationPC(pc) }
                onRenameHost = { pc -> activity.renommerPC(pc) }
                onActivities = { pc -> activity.ouvrirProgrammes(pc) }
                onProfiles = { pc, account -> activity.ouvrirProfils(pc, account) }
                onWakeSetup = {
                    activity.showWakeOnLan(
                        activity.getString(R.string.personal_pc_wake_setup_title),
                        cloudWakeSetupOnly = true,
                        returnToPersonalPc = true,
                    ) { activity.returnToPersonalPcAfterGuideActionAfterModalClosed() }
                }
                // Clears the in-memory and persisted snapshots, and the launch diagnostics, before
                // both diagnostics views are refreshed.
                onClearRecent = {
                    activity.recentPersonalPcAttemptSnapshot = null
                    activity.pcLaunchDiagnostics = null
                    PcHost.writeRecentAttemptSnapshot(activity.pcs, activity, null)
                    activity.updatePersonalPcRecentDiagnostics()
                    activity.updateRecentPersonalPcDiagnostics(null)
                }
                onDetailClosed = {
                    activity.ui.post {
                        // Posted so it runs after the close handling. A detail detour in flight
                        // suppresses the resume card once, and the flag is cleared either way.
                        if (!activity.detailDetourInFlight) activity.showPcResumeCardIfAvailable()
                        activity.detailDetourInFlight = false
                    }
                }
                onHostInformation = { _, _ ->
                    val detailHost = activity.selectedPersonalPcDetailHost
                    if (detailHost != null) activity.showPersonalGuideFlow(detailHost) else activity.showPersonalGuideFlow(null)
                }
            }
        // The active id is saved before the in-memory selection changes. The remembered key is
        // null when the host has no natural remembered params.
        shell.onSelect = { host ->
            activity.pcs.active = host.id
            activity.pcs.save(activity)
            activity.selectedPcId = host.id
            activity.selectedPersonalPcId = host.id
            activity.selectedPersonalPcDetailHost = host
            activity.pcLaunchDiagnostics = null
            activity.currentRememberedPcKey = LiroRememberedPcMapper.remembered(host)?.params?.natural?.let { server ->
                PcHostPersistence.targetProfileKey(host, server)
            }
            activity.updatePcSurfaceState(host)
            activity.showPcResumeCardIfAvailable()
            activity.markPersonalPcDirty()
        }
        // The second argument is ignored. Any state not listed here shows nothing.
        shell.onCatalog = { state, _ ->
            when (state) {
                CloudCatalogState.NeedsLogin ->
                    activity.showLogin("Connecte-toi à ton compte Nimbus Demo pour accéder à tes PC Cloud.", false)
                CloudCatalogState.Suspended ->
                    activity.showPcChoice("Ton accès Virtual PC est actuellement suspendu.", activity.getString(R.string.personal_pc_title))
                CloudCatalogState.EmptyEligible ->
                    activity.showPcChoice(
                        "Ton compte est prêt, mais aucun IdeaPad liro n'est associé. Appaire un PC si tu en as un chez toi, ou continue le Virtual PC.",
                        activity.getString(R.string.personal_pc_title)
                    )
                is CloudCatalogState.Error, CloudCatalogState.Loading ->
                    activity.showPcChoice(state.detail(), activity.getString(R.string.personal_pc_title))
                else -> Unit
            }
        }
        // A null selection leaves the active and selected ids unchanged, but the stream still
        // launches.
        shell.onLaunch = { pc, _ ->
            PersonalPcSelectionTransaction.selectionForLaunch(
                activePcId = activity.pcs.active,
                selectedPcId = activity.selectedPcId,
                visiblePcIds = activity.pcs.all().map { it.id },
                launchingPc = pc,
            )?.let { activePcId ->
                activity.pcs.active = activePcId
                activity.pcs.save(activity)
                activity.selectedPcId = pc.id
                activity.selectedPersonalPcId = pc.id
            }
            activity.lancerStream(
                pc,
                activity.returnPersonalPcAfterGuideActionAfterModalClosed,
                beginReplacementTransferWakeBridge = {
                    activity.replacementTransferWakeBridge =
                        activity.replacementTransferWakeBridgeFactory.begin(activity)
                },
                clearReplacementTransferWakeBridge = { activity.clearReplacementTransferWakeBridge() },
                markPersonalPcDirty = { activity.markPersonalPcDirty() },
                setPhysicalDiagnostic = { value -> activity.physicalDiagnostic = value },
                activeStream = { activity.activeStream },
                setActiveStream = { value -> activity.activeStream = value },
                showPreparation = { host, health, windowsMode ->
                    activity.showPreparation(host, health, windowsMode)
                },
                showPcChoice = { message, status -> activity.showPcChoice(message, status) },
                scanHost = { host -> activity.scannerHote(host) },
            )
        }
        // Anchored before it is returned, so the first lazy access gets an attached panel.
        activity.ancrer(shell)
        return shell
    }
}

/** Factory lazy de PreparationPanel, masqué et ancré à la création. */
private class PreparationPanelFactory(private val activity: MainActivity) : () -> PreparationPanel {
    override fun invoke(): PreparationPanel {
        val activity = activity
        val panel =
            PreparationPanel(activity).apply {
                // Hidden until a preparation is shown.
                visibility = View.GONE
                onCancel = {
                    activity.annulerPreparation()
                }
            }
        activity.ancrer(panel)
        return panel
    }
}

/** Handler d'entrée physique qui passe par l'envoi friend-aware de l'activité. */
private class PhysicalInputHandler(private val activity: MainActivity) : (String) -> Boolean {
    /**
     * Returns whatever sendFriendAwareInput reports for this JSON input.
     */
    override fun invoke(json: String): Boolean = activity.sendFriendAwareInput(json)
}

/**
 * Action positive du dialogue de lien entrant (appairage ou ami).
 *
 * Le lien n'est consommé que s'il est toujours en tête de file et que le compte
 * et la génération de connexion sont ceux du moment où le dialogue a été ouvert ;
 * sinon il est gardé et la décision est présentée de nouveau.
 */
private class DialogLinkAction(
    private val activity: MainActivity,
    private val link: IncomingLink,
    val active: Boolean,
    private val keep: Ref.BooleanRef,
    private val loggedIn: Boolean,
    private val account: String?,
    private val accountGeneration: Long,
) : () -> Unit {
    override fun invoke() {
        val activity = activity
        // The link is no longer at the head of the queue, so it is left alone and keep is not
        // touched.
        if (activity.incomingLinks.peek() != link) {
            Toast.makeText(activity, "Lien expiré. Rouvre le lien pour recommencer.", Toast.LENGTH_LONG).show()
        } else if (active || activity.presenterDestinationInteractionBusy()) {
            keep.element = true
        } else if (!activity.cloud.isLoggedIn()) {
            // Logged out: the link is kept only if waitForLogin accepts it, then the login screen
            // is shown.
            keep.element = activity.incomingLinks.waitForLogin(link)
            activity.showLogin("Connecte-toi pour retrouver le lien en attente.")
        } else if (loggedIn && activity.cloud.email == account && accountGeneration == activity.loginGeneration && activity.incomingLinks.consume(link)) {
            when (link.type) {
                IncomingLinkType.PAIR -> {
                    activity.ouvrirAppairage()
                    activity.pairingPanel.showCode()
                    activity.pairingPanel.codeInput.setText(link.reference)
                }
                IncomingLinkType.FRIEND -> activity.ouvrirCodeFriends(link.reference)
                else -> Unit
            }
        } else {
            // Stale account or generation: the link stays queued and the decision is shown again
            // on the next UI loop pass.
            keep.element = true
            activity.ui.post { activity.presenterDestination() }
        }
    }
}

/**
 * Consumes the link with none of the head, account or generation checks of DialogLinkAction.
 */
private class DialogConsumeAction(
    private val activity: MainActivity,
    private val link: IncomingLink,
) : () -> Unit {
    override fun invoke() {
        activity.incomingLinks.consume(link)
    }
}

/**
 * Factory de ProAdminFlow : la cible d'opération est le compte et la génération
 * de connexion, tant que le panneau Pro est ouvert et la session connectée.
 */
private class ProAdminFlowFactory(private val activity: MainActivity) : () -> ProAdminFlow {
    override fun invoke(): ProAdminFlow {
        val activity = activity
        val flow = ProAdminFlow(
            activity,
            activity.lifecycleScope,
            CloudProAdminService(activity.cloud),
            {
                // No target, so no Pro operation, once the Pro panel is closed or the session is
                // logged out.
                if (activity.proPanelOpened && activity.cloud.isLoggedIn()) {
                    activity.cloud.email to activity.loginGeneration
                } else null
            },
            { activity.rafraichirDepuisFormulairePro() },
        )
        return flow
    }
}

/**
 * Factory des requêtes de flotte Pro : cible = compte connecté et génération de
 * connexion ; la page n'appartient au Pro que si son panneau est ouvert et visible.
 */
private class ProFleetRequestsFactory(private val activity: MainActivity) : () -> ProFleetRequests {
    override fun invoke(): ProFleetRequests {
        val activity = activity
        val fleet = ProFleetRequests(
            activity.lifecycleScope,
            {
                // The target needs only a login. Page ownership is checked separately and needs
                // the Pro panel opened and visible.
                if (activity.cloud.isLoggedIn()) activity.cloud.email to activity.loginGeneration else null
            },
            { activity.proPanelOpened && activity.proPanel.visibility == View.VISIBLE },
            { route, method, body -> activity.cloud.proFleet(route, method, body) },
        )
        return fleet
    }
}

/** Actions du panneau Pro, déléguées à l'activité. */
private class ProPanelCloseAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.fermerLumePro()
    }
}

private class ProPanelSasAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.demanderSasPro()
    }
}

private class ProPanelMachineClassAction(private val activity: MainActivity) : (ProDevice, List<ProClient>) -> Unit {
    override fun invoke(device: ProDevice, clients: List<ProClient>) {
        activity.classerMachinePro(device, clients)
    }
}

private class ProPanelWakeAction(private val activity: MainActivity) : (ProDevice) -> Unit {
    override fun invoke(device: ProDevice) {
        activity.configurerWakePro(device)
    }
}

private class ProPanelTotpAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.gererTotpPro()
    }
}
