package cloud.miridex.lume

import android.view.View

// Panneau du mode perso : créé masqué, câblé aux actions de l'activité puis ancré.
internal class PersonalShellFactory(private val activity: MainActivity) :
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
                // Signed in, the account entry opens the account itself; signed out, the sign-in.
                onAccount = {
                    if (activity.cloud.isLoggedIn()) OpenPersonalAccountAction(activity)()
                    else activity.showLogin("Connecte-toi à ton compte Nimbus Demo pour accéder à tes PC Cloud.", false)
                }
                onFriends = { activity.showFriends() }
                onResumeSession = ResumeFromHomeAction(activity)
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
                    PersonalShellRecentRemovalAction(this, activity)()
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
                onCatalogRequest = PersonalCatalogLoader(activity, this)
                onCancelInformation = PersonalShellCancelInformationJob(activity)
                hostNote = PersonalShellHostNoteLookup(activity)
                onHostInformation = { device, request ->
                    PersonalInfoLoader(activity, this)(device, request)
                    val detailHost = activity.selectedPersonalPcDetailHost
                    if (detailHost != null) activity.showPersonalGuideFlow(detailHost) else activity.showPersonalGuideFlow(null)
                }
            }
        // The active id is saved before the in-memory selection changes. The remembered key is
        // null when the host has no natural remembered params.
        shell.onSelect = onSelect@{ id ->
            val host = activity.devices.firstOrNull { it.id == id } ?: return@onSelect
            PcSelector(activity)(host.id)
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
        shell.onLaunch = { pc, launch ->
            activity.personalLaunchQueue.run { clear(); put(launch) }
            PersonalPcSelectionTransaction.selectionForLaunch(
                activePcId = activity.personalInventoryCache.selected(activity.cloud.email),
                selectedPcId = activity.selectedPcId,
                visiblePcIds = activity.devices.map { it.id },
                launchingPc = pc,
            )?.let { activePcId ->
                PcSelector(activity)(activePcId)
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
