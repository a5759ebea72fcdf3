/*
 * Extension functions on MainActivity run the Lume Pro fleet panel, the Lab home and its tests,
 * saved diagnostic reports, and two campaigns that reconnect the live session and later restore
 * it. Before async work, most entries capture the login generation, the session UI generation or
 * the account owner, and compare them again afterwards. A result that arrives after the account,
 * session or panel changed is then dropped. The latency campaign runs through OwnedLabCampaign
 * callbacks: executerBlocCampagneLatence samples each block while enregistrerPreuveLatence fills
 * the current photo slot, and restaurerCampagneNative reconnects with the snapshot taken before
 * start. Reports are kept per owner in the "lume" shared preferences.
 */
package cloud.miridex.lume

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// MainActivity members of Lume Pro and of the Lab.

// ---------------------------------------------------------------------------------------------
// Lume Pro

/** The signed-in account and its login generation: the owner of every Pro page and form. */
private fun MainActivity.proOwner(): Pair<String, Long>? =
    if (cloud.isLoggedIn()) cloud.email to loginGeneration else null

internal fun MainActivity.ouvrirLumePro() {
    // Without a signed-in account the login screen is shown and the panel is left as it was. The
    // owner pair captured here goes to the capabilities refresh, so that refresh can compare it
    // with proOwner() later.
    val owner = proOwner() ?: return showLogin("Connecte-toi pour ouvrir Lume Pro.")
    proPanelOpened = true
    // Snapshot, query and client filter are reset, so a later append or default call to
    // chargerParcPro starts from an empty state rather than from a previous opening.
    proFleetSnapshot = null
    proQuery = ""
    proClientId = null
    proPanel.clear()
    proPanel.setWorkspace(cloud.email)
    proPanel.showLoading()
    proPanel.visibility = View.VISIBLE
    proPanel.bringToFront()
    proPanel.focusFirst()
    // Rights first: the fleet is read only while the account still has Pro.
    proCapabilitiesJob?.cancel()
    proCapabilitiesJob = lifecycleScope.launch { rafraichirProCapabilities(owner) }
}

internal fun MainActivity.fermerLumePro() {
    // The flag drops first, so coroutines that test proPanelOpened, such as the one in
    // connecterDepuisParcPro, discard late results; then the jobs, fleet requests and admin forms
    // are shut down and the panel is hidden.
    proPanelOpened = false
    proCapabilitiesJob?.cancel()
    proCapabilitiesJob = null
    proFleetRequests.cancel()
    proAdmin.close()
    proFleetSnapshot = null
    proPanel.clear()
    proPanel.visibility = View.GONE
}

/** Loads a page of the fleet; append adds the page after the current snapshot ("Afficher plus"). */
internal fun MainActivity.chargerParcPro(
    query: String = proQuery,
    clientId: String? = proClientId,
    cursor: String? = null,
    append: Boolean = false,
) {
    // A call while the panel is closed does nothing, so a late callback cannot start a load on a
    // hidden panel.
    if (!proPanelOpened) return
    // The bounded form is stored, so a later call with default arguments resends exactly this
    // query with the same client filter.
    proQuery = boundedProFleetQuery(query)
    proClientId = clientId
    // Only an append keeps the current snapshot as the page handler's base. A new search passes
    // null. An append before any snapshot exists also gets null, so it behaves as a new search
    // through beginQuery.
    val base = if (append) proFleetSnapshot else null
    if (base == null) proPanel.beginQuery(proQuery, clientId) else proPanel.showLoading()
    // Each load gets fresh page and error handlers bound to this activity and to the chosen base.
    proFleetRequests.load(proQuery, clientId, cursor, ProFleetPageHandler(this, base), ProFleetErrorHandler(this))
}

/** After a Pro form closes: rights and fleet are read again. */
internal fun MainActivity.rafraichirDepuisFormulairePro() {
    // A closed panel skips the refresh; an account that signed out closes the panel instead of
    // reloading it.
    if (!proPanelOpened) return
    val owner = proOwner() ?: return fermerLumePro()
    proPanel.showLoading()
    proCapabilitiesJob?.cancel()
    // Same path as the opening: the capabilities are read again, and the fleet is reloaded through
    // that refresh.
    proCapabilitiesJob = lifecycleScope.launch { rafraichirProCapabilities(owner) }
}

/**
 * These entries forward to proAdmin; the unlock receives the activity's current
 * accountCapabilities.
 */
internal fun MainActivity.demanderSasPro() = proAdmin.unlock(accountCapabilities)

internal fun MainActivity.gererTotpPro() = proAdmin.security()

internal fun MainActivity.editerClientPro(client: ProClient?) = proAdmin.client(client)

internal fun MainActivity.classerMachinePro(device: ProDevice, clients: List<ProClient>) =
    proAdmin.classify(device, clients)

internal fun MainActivity.configurerWakePro(device: ProDevice) = proAdmin.configureWake(device)

internal fun MainActivity.reveillerDepuisParcPro(device: ProDevice) = proAdmin.wake(device)

internal fun MainActivity.revoquerPressePapiersPro(device: ProDevice?) = proAdmin.clipboard(device)

/** Opens the stream of a fleet machine, re-checked against the page on screen. */
internal fun MainActivity.connecterDepuisParcPro(device: ProDevice) {
    // From here on the checks read the machine returned by the panel, not the argument; a null
    // result ends the call silently.
    val machine = proPanel.actionDevice(device) ?: return
    if (!machine.online) {
        proPanel.showError("PC hors ligne : aucun accès vidéo ne sera lancé.")
        return
    }
    if (!machine.canOpenMedia) {
        proPanel.showError("Type de machine non confirmé : classe-la avant d’ouvrir son flux.")
        return
    }
    // The owner is captured before the suspending call so the result can be matched to the same
    // account.
    val owner = proOwner() ?: return fermerLumePro()
    val cloudDevice = CloudDevice(machine.id, machine.name, machine.relayUrl, null, machine.online)
    lifecycleScope.launch {
        // Cancellation is rethrown so the coroutine ends as cancelled. Any other failure shows a
        // message only if the panel is still open for the same owner, and no session starts.
        val cible = try {
            cloud.connectionTarget(cloudDevice)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (proPanelOpened && owner == proOwner()) proPanel.showError(MessageErreur.pour(this@connecterDepuisParcPro, e, "ouvrir le flux du PC"))
            return@launch
        }
        // The panel may have closed or the account changed during the call.
        if (!proPanelOpened || owner != proOwner()) return@launch
        // Closing the panel first also cancels the Pro jobs and requests. The ticket refresh is
        // then stopped, proSessionActive and activeCloudDevice are set, and the session is started
        // on the resolved target.
        fermerLumePro()
        stopTicketRefresh()
        proSessionActive = true
        activeCloudDevice = cloudDevice
        startSession(cible, "Connexion à ${machine.name}…")
    }
}

// ---------------------------------------------------------------------------------------------
// Labo: opening, context, tests

internal fun MainActivity.estBuildDebug(): Boolean = BuildConfig.DEBUG

/** What the Lab can do now: a host is known, a session is live, a test is running. */
internal fun MainActivity.contexteLabo(): LabContext {
    val source = target
    // Being connected needs both a live session and a known target.
    val connected = session?.estConnectee() == true && source != null
    // The Lab is busy while any one of these runs: a connection check, the guided fps test, a
    // campaign, or the Mattéo 7 run.
    val busy = labReadJob != null || fpsTest?.running == true ||
        campaignExecution?.running == true || matteo7Active
    // The host label prefers the active cloud device's name and falls back to labHostLabel. With
    // no target it is null.
    val host = source?.let { activeCloudDevice?.name ?: labHostLabel(it) }
    // Tests are offered only on a connected session whose target has no friend grant. For example,
    // a connected session through a friend grant gives connected true and canTest false.
    return LabContext(host, connected, canTest = connected && source?.friendGrant() == null, busy = busy)
}

/**
 * The when covers the three target kinds: host:port for a direct IP, "relais" plus the host for a
 * relay, and the device id for a relay ticket.
 */
private fun labHostLabel(source: ConnectionTarget): String = when (source) {
    is ConnectionTarget.DirectIP -> "${source.host}:${source.port}"
    is ConnectionTarget.Relay -> "relais ${source.host}"
    is ConnectionTarget.RelayTicket -> source.deviceId
}

internal fun MainActivity.ouvrirLabo() {
    // The detailed labo view is hidden, and the home is rendered from the context as it is right
    // now.
    labOpenForTelemetry = true
    labo.visibility = View.GONE
    labHome.render(contexteLabo())
    labHome.visibility = View.VISIBLE
    labHome.bringToFront()
    labHome.requestFocus()
}

internal fun MainActivity.fermerLabo() {
    labOpenForTelemetry = false
    labHome.visibility = View.GONE
    labo.visibility = View.GONE
    // The flag is cleared before montrerCompteAide, so the next close does not reopen the help
    // screen.
    if (labReturnToUtility) {
        labReturnToUtility = false
        montrerCompteAide()
    }
}

/** A confirmation precedes every test that changes the session; the launch re-checks the context. */
internal fun MainActivity.confirmerTestLabo(title: String, message: String, start: () -> Unit) {
    labo.visibility = View.GONE
    labHome.visibility = View.VISIBLE
    labHome.bringToFront()
    // The guard captures session, sessionUiGeneration, target and loginGeneration as they are at
    // confirmation time, so start runs only if the guard accepts them. The trailing lambda calls
    // ouvrirLabo.
    labHome.confirm(
        title,
        message,
        LabTestLaunchGuard(this, session, sessionUiGeneration, target, loginGeneration, start),
    ) { ouvrirLabo() }
}

/** Connection check: one run at a time; a newer run or a changed context makes an older one silent. */
internal fun MainActivity.lancerTestConnexion(render: (List<String>) -> Unit) {
    // With no target, the message is rendered at once and no job is created.
    val cible = target ?: return render(listOf("Aucun PC sélectionné : choisis un PC avant de vérifier les accès."))
    // A check already running makes a new request return silently.
    if (labReadJob != null) return
    // The generation, login and session epoch captured here are handed to the body, so it can tell
    // whether a newer run or a changed context has replaced it.
    val generation = ++labReadGeneration
    val login = loginGeneration
    val epoch = sessionUiGeneration
    // A lazy start lets labReadJob be set, and the home re-rendered as busy, before the body runs.
    // lifecycleScope dispatches immediately on the main thread, so an eager launch could run the
    // body before the assignment.
    val job = lifecycleScope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
        lancerTestConnexionCorps(this, cible, generation, login, epoch, render)
    }
    labReadJob = job
    // contexteLabo now sees labReadJob set and reports busy.
    if (labHome.visibility == View.VISIBLE) labHome.render(contexteLabo())
    job.start()
}

/** The guided cadence test 60 → 30 → 60 → 30 → 60 on the current session. */
internal fun MainActivity.lancerSequenceFps() {
    // Without a session or a target, the Lab home is shown instead.
    val engine = session ?: return ouvrirLabo()
    val source = target ?: return ouvrirLabo()
    // Only one guided test runs at a time.
    if (fpsTest?.running == true) return
    val same = LancerSequenceFpsCurrent(this, engine, source, sessionUiGeneration, loginGeneration)
    // The test is created before the Ref holds it. The Ref is filled right after construction, so
    // the finish callback can refer to this very test.
    val runner = Ref.ObjectRef<GuidedFpsTest?>()
    // Results are attributed to the account's report owner, or "local" when nativeReportOwner
    // gives null; earlier results are cleared before the new run.
    val owner = nativeReportOwner(cloud.email) ?: "local"
    fpsResultOwner = owner
    fpsReport = null
    fpsResultText = ""
    val test = GuidedFpsTest(
        lifecycleScope,
        same,
        LancerSequenceFpsOpen(engine),
        LancerSequenceFpsReady(engine),
        LancerSequenceFpsSend(engine),
        LancerSequenceFpsClose(engine),
        LancerSequenceFpsSnapshot(engine, Ref.LongRef()),
        LancerSequenceFpsChanged(same, this),
        LancerSequenceFpsFinished(this, same, runner, owner),
        now = SystemClock::elapsedRealtime,
    )
    runner.element = test
    fpsTest = test
    labo.visibility = View.GONE
    labHome.visibility = View.GONE
    // A refused start rolls back fpsTest, reopens the Lab home and explains why.
    if (!test.start()) {
        fpsTest = null
        ouvrirLabo()
        Toast.makeText(this, "Test non lancé : la session n’est plus disponible.", Toast.LENGTH_LONG).show()
    }
}

/** Lab switch "Retour à Auto": the Lab's streaming choices go back to Auto after a confirmation. */
internal fun MainActivity.proposerRetourDiffusionAuto() {
    AlertDialog.Builder(this)
        .setTitle("Revenir à la diffusion Auto ?")
        .setMessage("Encodeur, codec, transport et tampon audio reviennent sur Auto. Lume Auto et la relecture MF sont coupés. Appliqué à la prochaine connexion.")
        .setNegativeButton("Conserver mes choix", null)
        .setPositiveButton("Revenir à Auto") { _, _ ->
            val prefs = getSharedPreferences("lume", Context.MODE_PRIVATE)
            // reset writes the Auto values into the preferences and returns them. They are copied
            // into the live session, if there is one, and into the labo view. As the dialog says,
            // they apply at the next connection.
            val auto = AndroidStreamPreferences.reset(prefs)
            activeCompatibilityRequest = null
            session?.let {
                it.encoderPreference = auto.encoder
                it.codecPreference = auto.codec
                it.transportPreference = auto.transport
                it.audioJitterPreference = auto.audioJitter
                it.lumeAutoEnabled = auto.lumeAuto
                it.mfCapacityReplayEnabled = auto.mfReplay
            }
            labo.encoderPreference = auto.encoder
            labo.codecPreference = auto.codec
            labo.transportPreference = auto.transport
            labo.audioJitterPreference = auto.audioJitter
            labo.lumeAutoEnabled = auto.lumeAuto
            labo.afficher()
            DiagLog.add("labo: diffusion remise sur Auto")
            Toast.makeText(this, "Appliqué à la prochaine connexion.", Toast.LENGTH_SHORT).show()
        }
        .show()
}

// ---------------------------------------------------------------------------------------------
// Reports

private fun MainActivity.reportOwner(): String = nativeReportOwner(cloud.email) ?: "local"

/**
 * A new NativeCampaignReports is built on each call over the "lume" preferences.
 */
private fun MainActivity.reports() = NativeCampaignReports(getSharedPreferences("lume", Context.MODE_PRIVATE))

/** The preview of a new report: versions, last crash, device log. Nothing leaves without consent. */
internal fun MainActivity.ouvrirRapportManuel() {
    val versions = "Appareil : ${Build.MANUFACTURER} ${Build.MODEL}\nAndroid : ${Build.VERSION.RELEASE}\n" +
        "Lume : ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
    // Null when there is no session or no stats yet, which selects the "Aucune session en cours"
    // text.
    val stats = session?.derniereStats()?.let { "${it.width}×${it.height} ${it.fps} img/s · ${it.codec} · ${it.path}" }
    val sections = listOf(
        DiagnosticSection("versions", "Versions", versions),
        DiagnosticSection("session", "Session", stats ?: "Aucune session en cours"),
        DiagnosticSection("crash", "Dernier plantage", CrashReport.dernierPlantage(this) ?: "Aucun plantage conservé"),
    )
    // The flow keeps the first 60 000 characters of a section and cuts the joined body at 63 000: a longer log
    // loses its oldest whole lines instead, down to what the other sections leave.
    val room = 63_000 - sections.sumOf { it.title.length + safeDiagnosticText(it.text).length + 3 } - "Journal de l’appareil\n".length
    // Keeps the last limit characters, then drops everything up to the first newline. For example,
    // "a\nbb\nccc" with limit 6 keeps "bb\nccc" and returns "ccc". A negative limit gives an empty
    // string.
    fun newest(text: String, limit: Int) = if (text.length > limit) text.takeLast(limit.coerceAtLeast(0)).substringAfter('\n') else text
    // The raw log is cut to 60 000 before sanitizing and to room after, because sanitizing can
    // change the length.
    val log = newest(safeDiagnosticText(newest(DiagLog.snapshot().joinToString("\n"), 60_000)), room)
    // An empty log is shown as "Journal vide" rather than as an empty section.
    diagnosticReportFlow.open(sections + DiagnosticSection("log", "Journal de l’appareil", log.ifEmpty { "Journal vide" }))
}

/** The saved reports of this account only, newest first. */
internal fun MainActivity.afficherRapportsNatifs() {
    // Only reports of the current owner are listed.
    val saved = reports().list(reportOwner())
    if (saved.isEmpty()) {
        Toast.makeText(this, "Aucun rapport de test conservé pour ce compte.", Toast.LENGTH_SHORT).show()
        return
    }
    val titles = saved.map { report ->
        val first = report.text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().take(60)
        first + if (report.receipt.isNotBlank()) " · reçu ${report.receipt}" else ""
    }
    AlertDialog.Builder(this)
        .setTitle("Mes rapports de tests")
        .setItems(titles.toTypedArray()) { _, which -> afficherRapportNatif(saved[which]) }
        .setNegativeButton("Fermer", null)
        .show()
}

internal fun MainActivity.afficherRapportNatif(report: NativeCampaignReport) {
    // A report of another owner is ignored silently.
    if (report.owner != reportOwner()) return
    diagnosticReportFlow.open(listOf(DiagnosticSection("saved", "Rapport de test", report.text)), existing = report)
}

/**
 * Uploads a saved report and keeps its receipt. A manual send is the user's consent; an automatic
 * one needs the automatic-send setting (checked by the upload itself).
 */
internal fun MainActivity.envoyerRapportNatif(report: NativeCampaignReport, manual: Boolean) {
    lifecycleScope.launch {
        val store = reports()
        // A failure to mark the attempt is ignored, and the upload still goes ahead.
        runCatching { store.markAttempt(report) }
        try {
            val receipt = if (manual) {
                sendDiagnosticReport(report)
            } else {
                // Two automatic sends cannot overlap: the second throws, is caught below and is
                // only logged. The finally clears the flag even when the upload fails.
                if (reportSending) error("Un rapport est déjà en cours")
                reportSending = true
                try { cloud.uploadCampaignReport(report, consentAccepte = false) } finally { reportSending = false }
            }
            // A failed acknowledgement is ignored; the receipt is still logged and shown.
            runCatching { store.acknowledge(report, receipt) }
            DiagLog.add("rapport: reçu $receipt")
            status.text = "Rapport reçu par Lume · $receipt"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DiagLog.add("rapport: envoi non confirmé ${safeDiagnosticText(e.message.orEmpty())}")
            if (manual) status.text = "Rapport conservé · envoi non confirmé : ${safeDiagnosticText(e.message.orEmpty())}"
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Campaigns: pacer latency (3 blocks) and Mattéo 7

/** Preferences of the session a campaign restores; preserverActiveApres keeps the MF replay on. */
internal data class CampaignRestorePreferences(
    val quality: QualityPreset,
    val audioOutputId: String,
    val advancedVideoMode: AdvancedVideoMode?,
    val streaming: AndroidStreamPreferences,
    val preserverActiveApres: Boolean = false,
)

/**
 * Target, profile, current screen and restore preferences are captured before a campaign changes
 * the session. preserverActiveApres keeps its default of false here.
 */
private fun MainActivity.campaignSnapshot(source: ConnectionTarget): MainActivity.CampaignSessionSnapshot =
    MainActivity.CampaignSessionSnapshot(
        source,
        profilSession(),
        ecranCourant,
        CampaignRestorePreferences(
            qualite,
            effectiveAudioOutput(),
            sessionAdvancedVideoMode,
            AndroidStreamPreferences.load(getSharedPreferences("lume", Context.MODE_PRIVATE)),
        ),
    )

/** A campaign is running and still owns the session it started on. */
internal fun MainActivity.campagneLatencePossedeSession(): Boolean =
    campaignExecution?.let { it.running && it.ownsContext() } == true

internal fun MainActivity.arreterCampagneLatenceNative() {
    campaignExecution?.cancel()
}

/** Key of the photo measurement expected now (block and slot), or null outside a measurement phase. */
internal fun MainActivity.campaignEvidenceKey(): String? =
    campagneLatenceSlot?.let { "bloc$campagneLatenceIndex:${it.name}" }

/** Records a glass-to-glass reading in the current block's slot; false when none is expected. */
internal fun MainActivity.enregistrerPreuveLatence(latencyMs: Double): Boolean {
    // A reading is refused when no block is recording, outside a measurement slot, or when the
    // value is NaN, infinite or negative.
    val recorder = campagneLatenceRecorder ?: return false
    val slot = campagneLatenceSlot ?: return false
    if (!latencyMs.isFinite() || latencyMs < 0.0) return false
    // adding returns a new evidence value, which replaces the old one in the recorder.
    recorder.evidence = recorder.evidence.adding(slot, latencyMs)
    val evidence = recorder.evidence
    // One decimal-free figure per slot, for example 84.6 becomes "85 ms"; a missing slot shows
    // "—".
    fun mark(point: NativeLatencyEvidencePoint?) = point?.let { "%.0f ms".format(it.glassToGlassMs) } ?: "—"
    labo.latencyEvidenceProgress =
        "Début ${mark(evidence.beginning)} · Milieu ${mark(evidence.middle)} · Fin ${mark(evidence.end)}"
    if (labo.visibility == View.VISIBLE) labo.afficher()
    // The log counts blocks from 1, while campaignEvidenceKey uses the 0-based index.
    DiagLog.add("campagne: mesure ${slot.label} = $latencyMs ms (bloc ${campagneLatenceIndex + 1})")
    return true
}

internal fun MainActivity.mettreAJourCampagneUi(message: String) {
    // The same message goes to the status line, the labo view if it is visible, and the HUD if a
    // campaign run is attached.
    status.text = message
    labo.latencyCampaignStatus = message
    if (labo.visibility == View.VISIBLE) labo.afficher()
    campaignHudRun?.let { latencyCampaignHud.status(it, message) }
}

internal fun MainActivity.proposerPacerLabo() = confirmerTestLabo(
    "Endurance relais · pacer B/A/B · 3 h",
    "Trois blocs d’une heure sur le relais TURN/UDP (pacer ×1,2, ×1,5, ×1,2), audio coupé. La session est reconnectée à chaque bloc puis restaurée. Trois mesures photo par bloc.",
    ProposerPacerLaboAction(this),
)

internal fun MainActivity.proposerTestMatteo7() {
    // A target with a friend grant is refused before any confirmation is shown.
    if (target?.friendGrant() != null) {
        Toast.makeText(this, "Diagnostic hôte interdit pendant Friends", Toast.LENGTH_LONG).show()
        return
    }
    confirmerTestLabo(
        "Media Foundation · 10 min",
        "H264/MF 1280 · 30 i/s · 6000 kbps, audio coupé, pendant 10 minutes. La session est reconnectée puis restaurée. Une scène animée est nécessaire.",
    ) { lancerTestMatteo7() }
}

/** Starts the pacer campaign on the current session: three blocks, then the session is restored. */
internal fun MainActivity.lancerCampagneLatenceNative() {
    val engine = session ?: return ouvrirLabo()
    val source = target ?: return ouvrirLabo()
    if (campaignExecution?.running == true) return
    // The snapshot is taken before any block reconnects, so the restore uses the settings from
    // before the campaign.
    val snapshot = campaignSnapshot(source)
    val identity = LabCampaignContext(engine, source, activeCloudDevice?.id, sessionUiGeneration, loginGeneration)
    // The end callback clears the shared fields only while campaignExecution is still this
    // campaign, so an older campaign ending cannot reset a newer one. LancerCampagneLatenceEnd
    // runs in either case.
    val holder = Ref.ObjectRef<OwnedLabCampaign?>()
    // Results and the block index restart for each campaign.
    campagneLatenceResultats.clear()
    campagneLatenceIndex = 0
    val campaign = OwnedLabCampaign(
        lifecycleScope,
        LabCampaignCurrent(this, identity),
        { lancerCampagneLatenceCampaign(it, snapshot) },
        { lancerCampagneLatenceRestore(it, snapshot) },
        { end ->
            if (campaignExecution === holder.element) {
                campaignExecution = null
                campagneLatenceJob = null
                campaignHudRun = null
                campagneLatenceRecorder = null
                campagneLatenceSlot = null
                labo.latencyEvidenceSlot = null
                labo.latencyEvidencePhase = ""
            }
            LancerCampagneLatenceEnd(this)(end)
        },
    )
    holder.element = campaign
    campaignExecution = campaign
    campaignHudRun = campaign.id
    latencyCampaignHud.begin(campaign.id, NativeLatencyPlan.SUITE_LABEL)
    labo.visibility = View.GONE
    labHome.visibility = View.GONE
    // Before the start: the first block's own status (set as soon as it runs) must not be overwritten.
    mettreAJourCampagneUi("Campagne pacer · démarrage")
    // A refused start rolls back the campaign fields and the HUD and reopens the Lab.
    // campagneLatenceJob is set only after a successful start.
    if (!campaign.start()) {
        campaignExecution = null
        campaignHudRun = null
        latencyCampaignHud.end(campaign.id)
        ouvrirLabo()
        return
    }
    campagneLatenceJob = campaign.job
}

/** Reconnects the session with a block's preset, records it for the block's duration and returns its result. */
internal suspend fun MainActivity.executerBlocCampagneLatence(
    campaign: OwnedLabCampaign,
    snapshot: MainActivity.CampaignSessionSnapshot,
    block: NativeLatencyPreset,
    index: Int,
): NativeLatencyBlockResult {
    // A missing session ends the block with an error.
    val engine = session ?: error("Session absente")
    val total = NativeLatencyPlan.blocks.size
    labo.latencyEvidenceProgress = "Début — · Milieu — · Fin —"
    mettreAJourCampagneUi("Bloc ${index + 1}/$total · ${block.label} · connexion…")
    // TURN servers are fetched only for relay targets and only while signed in.
    val servers = if (snapshot.target !is ConnectionTarget.DirectIP && cloud.isLoggedIn()) cloud.turnServers() else emptyList()
    campaign.checkpoint()
    engine.close()
    // A stop lets the connection finish, so the session it opened on the agent is closed by the restore.
    sessionId = withContext(NonCancellable) { engine.connect(
        snapshot.target,
        signaling,
        snapshot.profile,
        monitor = snapshot.monitor,
        extraIceServers = servers,
        fpsOverride = 60,
        bitrateOverrideKbps = block.bitrateKbps,
        pacerMultiplierMilli = block.pacerMultiplierMilli,
        audioDisabled = block.audioDisabled,
        diagnosticTag = "campagne:${block.id}",
        streamPreferencesOverride = snapshot.preferences.streaming.copy(codec = "hevc", transport = block.transport),
    ) }
    campaign.checkpoint()
    val recorder = NativeLatencyBlockRecorder(block)
    // The bitrate lock travels in the offer that connect() had accepted.
    recorder.bitrateCommandSent = true
    campagneLatenceRecorder = recorder
    // No photo slot is open until the first phase is read in the loop below.
    campagneLatenceSlot = null
    val waitStart = SystemClock.elapsedRealtime()
    // The loop polls every 250 ms until the session is connected and reports more than 0 fps.
    // After FIRST_FRAME_TIMEOUT_MS it returns a failed result, which is also added to the results.
    while (!engine.estConnectee() || (engine.derniereStats()?.fps ?: 0) <= 0) {
        campaign.checkpoint()
        if (SystemClock.elapsedRealtime() - waitStart >= NativeLatencyPlan.FIRST_FRAME_TIMEOUT_MS) {
            return recorder.result("aucune première image").also { campagneLatenceResultats += it }
        }
        delay(250)
    }
    // The block's clock starts at the first frame, so connection time does not count toward
    // BLOCK_DURATION_MS.
    val start = SystemClock.elapsedRealtime()
    val gate = NativeLatencySampleGate<WebRtcSession.Stats>()
    // The block ends with "chrono" when its time runs out and with "connexion interrompue" when
    // the session drops.
    var reason = "chrono"
    while (true) {
        campaign.checkpoint()
        val elapsed = SystemClock.elapsedRealtime() - start
        if (elapsed >= NativeLatencyPlan.BLOCK_DURATION_MS) break
        if (!engine.estConnectee()) {
            reason = "connexion interrompue"
            break
        }
        // The phase comes from whole elapsed seconds. For example, 61 500 ms reads phaseAt(61).
        val phase = NativeLatencyPlan.plan.phaseAt(elapsed / 1_000)
        // This slot decides which readings enregistrerPreuveLatence accepts at this moment.
        campagneLatenceSlot = phase.evidenceSlot
        // The labo view is redrawn only when the phase label changes, not every second.
        if (labo.latencyEvidencePhase != phase.label) {
            labo.latencyEvidencePhase = phase.label
            labo.latencyEvidenceSlot = phase.evidenceSlot?.label
            if (labo.visibility == View.VISIBLE) labo.afficher()
        }
        latencyCampaignHud.status(campaign.id, "Bloc ${index + 1}/$total · ${block.label}\n${phase.label}")
        latencyCampaignHud.instruction(
            campaign.id,
            phase.evidenceSlot?.let { "Mesure photo (${it.label}) : photographie l’écran du PC et celui-ci, puis saisis l’écart en ms." }
                ?: "Garde l’application ouverte et la scène en mouvement.",
            campaignEvidenceKey(),
        )
        // Only stats snapshots that the gate accepts become samples, each stamped with the elapsed
        // block time.
        engine.derniereStats()?.takeIf { gate.accept(it) }?.let { stats ->
            recorder.add(
                NativeLatencySample(stats.fps.toDouble(), stats.rttMs, stats.jitterReseauMs, stats.jitterMs, stats.jitterCibleMs,
                    stats.decodeMs, stats.kbps, stats.packetsLost, stats.nacks, stats.plis, stats.gels, stats.gelMs.toLong(),
                    stats.framesDropped, stats.path, stats.codec),
                elapsed,
            )
        }
        // Elapsed time is read from the clock on each pass, so the one-second delay does not
        // stretch the block's length.
        delay(1_000)
    }
    // Slots are cleared so that readings arriving after the block are refused.
    campagneLatenceSlot = null
    labo.latencyEvidenceSlot = null
    labo.latencyEvidencePhase = ""
    val result = recorder.result(reason)
    campagneLatenceResultats += result
    DiagLog.add("campagne: bloc ${index + 1}/$total ${block.id} fin=$reason valide=${result.isValid}")
    return result
}

/** Reconnects the session as it was before the campaign; returns what could be confirmed. */
internal suspend fun MainActivity.restaurerCampagneNative(
    campaign: OwnedLabCampaign,
    snapshot: MainActivity.CampaignSessionSnapshot,
): String {
    // If the campaign no longer owns its context, nothing is closed or reconnected.
    if (!campaign.ownsContext()) return "Contexte remplacé : aucune commande ni fermeture sur la nouvelle session"
    val engine = session ?: return "Aucune session à restaurer"
    val preferences = snapshot.preferences
    // preserverActiveApres turns the MF replay on in the restored preferences.
    val streaming = if (preferences.preserverActiveApres) preferences.streaming.copy(mfReplay = true) else preferences.streaming
    val servers = if (snapshot.target !is ConnectionTarget.DirectIP && cloud.isLoggedIn()) cloud.turnServers() else emptyList()
    engine.close()
    sessionId = engine.connect(
        snapshot.target,
        signaling,
        snapshot.profile,
        monitor = snapshot.monitor,
        qualite = preferences.quality,
        extraIceServers = servers,
        audioOutputId = preferences.audioOutputId,
        advancedVideoMode = preferences.advancedVideoMode,
        streamPreferencesOverride = streaming,
    )
    // The loop polls every 250 ms for up to 15 s. It returns a message in both outcomes rather
    // than throwing.
    val waitStart = SystemClock.elapsedRealtime()
    while (!engine.estConnectee()) {
        if (SystemClock.elapsedRealtime() - waitStart >= 15_000L) {
            return "Reconnexion demandée, connexion non confirmée après 15 s"
        }
        delay(250)
    }
    return "Session rétablie avec ses réglages (${preferences.quality.libelle}${if (preferences.preserverActiveApres) ", relecture MF active" else ""})"
}

internal fun MainActivity.afficherRapportCampagneLatence(report: String, endDetails: String) {
    val text = "$report\nFin : $endDetails"
    // The report is cut to 63 000 characters. A storage failure leaves saved null and is logged as
    // "stockage-échec".
    val saved = runCatching { reports().save(reportOwner(), text.take(63_000), "lume-native-diagnostic-1") }.getOrNull()
    DiagLog.add("campagne: rapport=${saved?.id ?: "stockage-échec"}")
    status.text = "Campagne terminée ou interrompue · bilan dans Labo → Mes rapports de tests"
    // An automatic send happens only with diagnostic consent active, and it goes through the
    // reportSending guard.
    if (saved != null && DiagConsentement.actif(this)) envoyerRapportNatif(saved, false)
    // When the app is not resumed or is finishing, the report stays saved but nothing is shown.
    if (!appResumed || isFinishing) return
    saved?.let { afficherRapportNatif(it) }
        ?: diagnosticReportFlow.open(listOf(DiagnosticSection("pacer", "Campagne non sauvegardée", text)))
}

/** The Mattéo 7 run: MF capacity test of 10 minutes, then the session is restored. */
private fun MainActivity.lancerTestMatteo7() {
    val engine = session ?: return ouvrirLabo()
    val source = target ?: return ouvrirLabo()
    if (campaignExecution?.running == true) return
    val snapshot = campaignSnapshot(source)
    val identity = LabCampaignContext(engine, source, activeCloudDevice?.id, sessionUiGeneration, loginGeneration)
    // The same match check is given to the campaign, its restore and its end, so all three compare
    // against the same identity.
    val isCurrent = SessionMatchCheck(this, identity)
    val prefs = getSharedPreferences("lume", Context.MODE_PRIVATE)
    val owner = reportOwner()
    val host = activeCloudDevice?.id ?: labHostLabel(source)
    val client = "${Build.MANUFACTURER}/${Build.MODEL}"
    val measurements = NativeMatteo7Run(System.currentTimeMillis())
    // These Refs are shared by the campaign, restore and end callbacks, so what one step writes
    // the next can read.
    val connectedAt = Ref.ObjectRef<Long?>()
    val monitored = Ref.LongRef()
    val completed = Ref.BooleanRef()
    val memorized = Ref.BooleanRef()
    val holder = Ref.ObjectRef<OwnedLabCampaign>()
    val campaign = OwnedLabCampaign(
        lifecycleScope,
        isCurrent,
        { lancerTestMatteo7Campaign(it, engine, snapshot, connectedAt, monitored, measurements, completed) },
        {
            lancerTestMatteo7Restore(it, monitored, connectedAt, true, completed, isCurrent, owner, measurements,
                host, client, memorized, snapshot, prefs)
        },
        { end ->
            lancerTestMatteo7End(end, measurements, monitored, memorized, holder, isCurrent, prefs, owner)
            // The shared fields are cleared only while this campaign is still the current one.
            if (campaignExecution === holder.element) {
                campaignExecution = null
                campaignHudRun = null
            }
        },
    )
    holder.element = campaign
    campaignExecution = campaign
    // matteo7Active makes contexteLabo report the Lab as busy.
    matteo7Active = true
    campaignHudRun = campaign.id
    latencyCampaignHud.begin(campaign.id, "Test Mattéo 7 · 10 min · audio OFF")
    labo.visibility = View.GONE
    labHome.visibility = View.GONE
    // A refused start rolls back the flags and the HUD and reopens the Lab.
    if (!campaign.start()) {
        campaignExecution = null
        matteo7Active = false
        campaignHudRun = null
        latencyCampaignHud.end(campaign.id)
        ouvrirLabo()
    }
}
