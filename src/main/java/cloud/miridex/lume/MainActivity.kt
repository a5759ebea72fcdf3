/*
 * Hosts the whole app in one Activity: it inflates the layout, keeps the view references every
 * area uses, and holds the shared state of the home, session, input, link and lab areas as fields
 * that lazy panel factories and helper action objects read through `this`. It drives its own
 * LifecycleRegistry from each Activity callback, so `lifecycleScope` coroutines follow this
 * activity. Asynchronous work is launched with a Job field and a generation counter captured at
 * launch, so later work can cancel it or outdate its result. Startup runs onCreate, then the
 * consent notice, then either the welcome panel or the device-list barrier, then
 * `presenterDestination`. Keys, motion and Back are routed in a fixed priority order that favours
 * open panels over the remote PC.
 */
package cloud.miridex.lume

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.input.InputManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import cloud.miridex.lume.databinding.ActivityMainBinding
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/** L'activité unique de Lume : elle porte la vue principale et relie les panneaux entre eux. */
class MainActivity : Activity(), LifecycleOwner {
    /**
     * `createUnsafe` builds a registry that skips the main-thread check. This class extends plain
     * Activity, so it implements LifecycleOwner itself. Each state change happens only through the
     * `handleLifecycleEvent` calls in onCreate, onStart, onResume, onPause, onStop and onDestroy
     * below. When ON_DESTROY arrives, `lifecycleScope` cancels its jobs.
     */
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /**
     * Every delayed runnable of the activity is posted on this main-thread handler. Examples are
     * the bootstrap slow notice, the 200 ms input re-emit and the 2 min diagnostics tick.
     * onDestroy removes every callback and message on it in one call.
     */
    internal val ui = Handler(Looper.getMainLooper())
    /**
     * These views are assigned in onCreate right after inflation. Reading any of them earlier
     * throws UninitializedPropertyAccessException, and so does any lazy panel built from
     * `binding`.
     */
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var status: TextView
    internal lateinit var hud: TextView
    internal lateinit var menuPill: TextView
    internal lateinit var receiverRolePill: TextView
    internal lateinit var controlModePill: TextView
    internal lateinit var remoteKeyboardPill: TextView
    internal lateinit var passwordInput: EditText
    internal lateinit var renderer: SurfaceViewRenderer
    internal lateinit var touchpad: TouchPadOverlay
    internal lateinit var desktopTouch: DesktopTouchOverlay
    internal lateinit var latencyCampaignHud: LabCampaignPanel

    /**
     * True only between onResume and onPause; each callback sets it before its other work.
     */
    internal var appResumed = false
    /**
     * The inbox is given `elapsedRealtime` as its clock, which counts from boot and does not move
     * when the wall clock is changed. Links reach it from onCreate and onNewIntent through
     * `takeIncomingLinkIntent`.
     */
    internal val incomingLinks = IncomingLinkInbox({ SystemClock.elapsedRealtime() })

    internal val bootstrapState = BootstrapState()
    /**
     * The factory object is the lazy initializer, so the panel is built on the first read of
     * `bootstrapPanel` and reused after that.
     */
    internal val bootstrapPanel by lazy(BootstrapPanelCreator(this))
    /**
     * The pending 4 s "slow" notice of the device barrier. It is kept so a later load, a local
     * exit or the login screen can remove it before it fires.
     */
    internal var bootstrapSlow: Runnable? = null

    internal val cloud by lazy { CloudClient(this) }
    /**
     * Incremented by doLogin, annulerConnexionAccueil and logoutExplicitly. The value is captured
     * by `loginAttempt` and LoadDevicesBlock, and the companion checks compare it through
     * `owner.matches`, so work begun under an older value can tell it is outdated.
     */
    internal var loginGeneration = 0L
    /**
     * Private because only doLogin starts it, and only doLogin and annulerConnexionAccueil cancel
     * it.
     */
    private var loginJob: Job? = null
    /**
     * Incremented on each actualiserAccesCompte and handed to `refreshAccountAccess`, so the
     * refresh can be matched against the latest request.
     */
    internal var accountAccessGeneration = 0L
    internal var accountCapabilities = AccountCapabilities()
    /**
     * An empty list is what loadDevices treats as a first load, which puts up the bootstrap
     * barrier. logoutExplicitly sets it back to empty.
     */
    internal var devices: List<CloudDevice> = emptyList()
    /**
     * Incremented by each loadDevices before its block launches. The previous job is cancelled at
     * the same point, so only the newest load can own the result.
     */
    internal var devicesLoadGeneration = 0L
    internal var devicesLoadJob: Job? = null
    /**
     * These three flags record where the account/help panel was opened from. ouvrirAideConnexion
     * sets the login flag, ouvrirAideSession sets the session flag, and fermerCompteAide clears
     * all three.
     */
    internal var utilityFromLogin = false
    internal var utilityFromPairing = false
    internal var utilityFromSession = false
    internal var welcomeFromPairing = false

    /**
     * Built on first access from the three inputs in `binding`, so it must not be read before
     * onCreate. Inside `apply` the panel starts GONE, gets each callback as an action object, and
     * is attached full-size to the root by `ancrer`. As a result the welcome panel joins the view
     * tree the moment it is created.
     */
    internal val loginPanel by lazy {
        WelcomePanel(this, binding.emailInput, binding.passwordInput, binding.manualInput).apply {
            visibility = View.GONE
            onIntroSeen = MarkIntroSeenAction(this@MainActivity)
            onNext = WelcomeNextAction(this@MainActivity, this)
            onLogin = LoginAction(this@MainActivity)
            onLocal = ConnectManualAction(this@MainActivity)
            onLegacy = ConnectLegacyAction(this@MainActivity)
            onCancel = CancelWelcomeAction(this@MainActivity)
            onHelp = HelpConnexionAction(this@MainActivity)
            ancrer(this)
        }
    }
    /**
     * Account and help panel. It is shown by montrerCompteAide, ouvrirAideConnexion and
     * ouvrirAideSession, and only hidden by fermerCompteAide.
     */
    internal val accountHelp by lazy(AccountHelpFactory(this))

    // ===== Home area: device list, personal shell, wake-on-LAN (functions in MainActivityHome.kt) =====

    // --- Mes PC and the personal home ---
    internal val pcs by lazy(PcListPanelFactory(this))
    internal val personalShell by lazy(PersonalShellFactory(this))
    internal val personalInventoryCache by lazy(PersonalInventoryCacheFactory(this))
    internal val recentLaunchStore by lazy(RecentLaunchStoreFactory(this))
    /**
     * Created eagerly, unlike the lazy stores above it, because it needs no context.
     */
    internal val personalLaunchQueue = PersonalLaunchQueue()
    internal var personalBrowsing = false
    internal var personalCatalogJob: Job? = null
    internal var personalInformationJob: Job? = null
    internal var selectedPcId: String? = null
    internal var selectedPersonalPcId: String? = null
    internal var selectedPersonalPcDetailHost: CloudDevice? = null
    internal var currentRememberedPcKey: String? = null
    internal var detailDetourInFlight = false
    /**
     * The cloud device currently streamed. It is separate from `activeCloudDevice`, which the
     * session-currency checks below compare by id.
     */
    internal var activeStream: CloudDevice? = null
    internal var physicalDiagnostic: String? = null
    internal var pcLaunchDiagnostics: String? = null
    internal var recentPersonalPcAttemptSnapshot: String? = null
    internal var returnPersonalPcAfterGuideActionAfterModalClosed = false
    // The "session en cours" banner is the one showing on the personal shell (actualiserBandeauSession)
    internal var bandeauSessionAffiche = false
    // A grouped redraw of Mes PC and the home is already posted (markPersonalPcDirty)
    internal var personalPcDirty = false

    // --- Rename a PC, remove a PC from the account ---
    internal var renameDialog: HostRenameDialog? = null
    /**
     * The rename and association flows each pair a dialog, a generation counter and a Job.
     * onDestroy dismisses both dialogs.
     */
    internal var renameGeneration = 0L
    internal var renameJob: Job? = null
    internal var associationDialog: AssociationRemovalDialog? = null
    internal var associationGeneration = 0L
    internal var associationJob: Job? = null

    // --- Wake-on-LAN ---
    internal var wakeBeacons = WakeBeaconInventory.unavailable()
    internal var wakeBeaconLoadFailed = false
    internal var wakingDeviceId: String? = null
    internal var replacementTransferWakeBridge: ReplacementTransferWakeBridge? = null
    /**
     * Created eagerly as a plain factory; onDestroy clears any bridge it produced through
     * `clearReplacementTransferWakeBridge`.
     */
    internal val replacementTransferWakeBridgeFactory = ReplacementTransferWakeBridge.Factory()
    // The wake setup guide (showWakeOnLan, ouvrirReveil, wake beacons)
    internal val wakeSetup by lazy(WakeSetupFlowProvider(this))

    // ===== Session area: streaming session, HUD, reconnect, refused offer (MainActivitySession.kt) =====

    // --- Session ---
    internal val signaling = SignalingClient()
    /**
     * The live streaming engine, or null when no session runs. When non-null and able to control,
     * it lets key, motion and mouse events reach the PC. A non-null session also makes Back ask
     * before leaving. onDestroy releases it and sets it to null.
     */
    internal var session: WebRtcSession? = null
    internal var target: ConnectionTarget? = null
    internal var sessionId: String? = null
    /**
     * Set to true in onDestroy before the session is released. Every companion check requires it
     * to be false, so a dialog choice or callback that arrives after teardown is refused.
     */
    internal var userStopped = false
    /**
     * Compared against the generation captured by dialogs, for example in choisirEcranCurrent. A
     * choice made for an earlier session UI no longer passes once this moves on.
     */
    internal var sessionUiGeneration = 0L
    internal val connectionAttemptEpoch = ConnectionAttemptEpoch()
    /**
     * Cancelled in onDestroy right after `userStopped` is set, so a connection start cannot finish
     * on a destroyed activity.
     */
    internal var connectionStartJob: Job? = null
    internal var activeCloudDevice: CloudDevice? = null
    internal var sessionUsage = NativeSessionUsage.GAME
    internal var sessionApplicationIdentity: String? = null
    internal var ecranCourant: Int? = null
    internal var displayOfferState: DisplayOfferState? = null
    // The relay-ticket refresh of the session's cloud PC (startTicketRefresh)
    internal var ticketRefreshJob: Job? = null
    // The session was started from the welcome panel's LOCAL / LEGACY page (connectManual)
    internal var connexionManuellePage: WelcomePage? = null

    // --- Display switch (bascule, transfererSurEcran) ---
    internal var basculeEnCours = false
    internal var basculeGeneration = 0L
    internal var basculeJob: Job? = null

    // --- Launch preparation and session-action panels ---
    internal var preparationActive = false
    // The launch preparation panel (onCancel → annulerPreparation); Home's showPreparation opens it
    internal val preparation by lazy(LaunchPreparationPanelFactory(this))
    internal val sessionActionPanel by lazy(PreparationPanelFactory(this))
    internal var sessionActionVisible = false

    // --- First image watch and HUD ---
    /** Posted when a connection comes up; runs if no image arrived in time. */
    internal val sansImage = Runnable { signalerSansImage() }
    // The HUD tick (1 s while a session runs) and the diagnostics upload tick (2 min)
    internal val hudTick = HudTickRunnable(this)
    /**
     * onCreate posts the first diagnostics tick 120 000 ms after launch on `ui`.
     */
    internal val diagTick = DiagTick(this)

    // --- Reconnect ---
    internal val reconnectPresentation = ReconnectPresentation()
    // The reconnect panel (ReconnectPanelFactory also sets reconnectFrame)
    internal val reconnectPanel by lazy(ReconnectPanelFactory(this))
    internal var reconnectFrame: SessionOverlayFrame? = null
    internal var reconnectRunnable: Runnable? = null
    internal var reconnectActivationJob: Job? = null
    /**
     * The reconnect state is read together. `reconnectAttempt` counts tries, `reconnecting` marks
     * the loop, and the two booleans remember whether an image had arrived and whether to return
     * to the stream.
     */
    internal var reconnectAttempt = 0
    internal var reconnecting = false
    internal var reconnectHadImage = false
    internal var reconnectReturnToStream = false
    // Repaints the reconnect panel once the "Réessayer" decision is due (15 s)
    internal val reconnectDecision = Runnable { afficherReconnexion() }

    // --- Refused offer ---
    internal var activeCompatibilityRequest: CompatibilityRequest? = null
    /**
     * Invoked on every onResume when set; null means there is nothing to re-present.
     * gererEchecOffrePresent returns early while the dialog is still showing.
     */
    internal var resumeCompatibility: (() -> Unit)? = null
    // The "Adapter la connexion" dialog
    internal val compatibility by lazy(CompatibilityFlowFactory(this))

    // ===== SessionMenu area: launcher, running apps, control, participants, profiles (MainActivitySessionMenu.kt) =====

    // --- Launcher / running apps ---
    internal val launcher by lazy(LauncherPanelBuilder(this))
    internal val runningAppsPanel by lazy(RunningAppsPanelFactory(this))
    internal var runningRoute: RunningRoute? = null
    // Catalogue read of the launcher; runners of running-apps reads/commands and session actions
    internal var launcherJob: Job? = null
    internal val runningReads by lazy(RunningReadsRunnerFactory(this))
    internal val runningCommands by lazy(RunningCommandsRunnerFactory(this))
    internal val sessionActions by lazy(SessionActionsRunnerFactory(this))

    // --- Session control / participants ---
    internal var multiReceiverSupported = false
    /** Target whose session must ask for control once connected (set by startSession(..., true)). */
    internal var controlAfterConnect: ConnectionTarget? = null
    /**
     * Request and revoked session ids kept so the control dialog and revocation handling can tell
     * which request or session they belong to.
     */
    internal var controlDialogRequestId: String? = null
    internal var controlRevokedSessionId: String? = null
    internal val sessionControlFlow by lazy(SessionControlFlowFactory(this))
    internal val sessionParticipantsFlow by lazy(SessionParticipantsFlowFactory(this))
    // The control-request polling job and the controller session it polls for
    internal var controlPollingJob: Job? = null
    internal var controlPollingSessionId: String? = null

    // --- Profiles ---
    internal val profilesPanel by lazy(ProfilesPanelFactory(this))
    internal val profilesActions by lazy(ProfilesActionsFactory(this))
    internal var profilesRoute: ProfilesRoute? = null
    /**
     * Dismissed in onPause, so a profile confirmation never outlives the foreground.
     */
    internal var profilesConfirmation: androidx.appcompat.app.AlertDialog? = null
    internal var sessionPreferenceScope: AndroidSessionPreferenceScope? = null
    /**
     * Defaults used until stored preferences are loaded: AUTO quality, GAMEPAD control mode and
     * gyro aim off.
     */
    internal var sessionPreferences: AndroidSessionPreferences =
        AndroidSessionPreferences(QualityPreset.AUTO, AndroidSessionControlMode.GAMEPAD, gyroAimEnabled = false)
    /**
     * Lazy for the same reason as `orientationStore`. It shares the "lume" preferences file with
     * the other stores, the lab toggles and onCreate.
     */
    internal val sessionPreferencesStore by lazy { AndroidSessionPreferencesStore(getSharedPreferences("lume", MODE_PRIVATE)) }
    // ===== Settings area (MainActivitySettings.kt) =====
    internal var qualite: QualityPreset = QualityPreset.AUTO
    internal var sessionQualityOverride: QualityPreset? = null
    internal var sessionAdvancedVideoMode: AdvancedVideoMode? = null
    /**
     * The quality and audio-output change holders are eager plain objects, while the panels beside
     * them are lazy.
     */
    internal val qualityChange = QualityChangeState()
    internal val audioChange = AudioOutputChange()
    internal var advancedApplying = false
    internal var advancedFrame: SessionOverlayFrame? = null
    internal var advancedRoute: AdvancedRoute? = null
    internal val advancedPanel by lazy(AdvancedPanelFactory(this))
    internal val reglages by lazy(SettingsPanelFactory(this))
    internal var settingsFrame: SessionOverlayFrame? = null
    internal var settingsLoadGeneration = 0L
    internal var settingsReturnToUtility = false
    internal var settingsSourceWidth: Int? = null
    internal var settingsAudioOutputs: List<AudioOutputInfo>? = null
    // lazy: getSharedPreferences needs the base context, attached after construction.
    internal val orientationStore by lazy { AndroidOrientationStore(getSharedPreferences("lume", MODE_PRIVATE)) }
    /**
     * Replaced in onCreate by `orientationStore.load()`. onResume reapplies orientation with
     * `orientationSessionActive`, so a session keeps its orientation across pauses.
     */
    internal var orientationMode = AndroidOrientationMode.DEFAULT
    internal var orientationSessionActive = false
    internal val deviceDefaultsStore by lazy(DeviceDefaultsStoreProvider(this))
    internal val devicePreferencesFlow by lazy(DevicePreferencesFlowProvider(this))

    // ===== Virtual display area =====
    internal var ecranVirtuelActif = false
    /**
     * Application and usage in force before the virtual display was turned on, kept beside
     * `ecranVirtuelActif`.
     */
    internal var applicationBeforeVirtual: String? = null
    internal var usageBeforeVirtual: NativeSessionUsage? = null
    internal val virtualJournal by lazy(VirtualJournalProvider(this))
    internal val virtualPanel by lazy(VirtualPanelProvider(this))
    // ===== Input area (gamepad, touch, keyboard, gyro) — functions in MainActivityInput.kt =====

    /** Physical gamepads → GamepadSnapshotHandler → sendFriendAwareGamepad. */
    internal val gamepad = GamepadReader(GamepadSnapshotHandler(this))
    /** Physical keyboard and mouse → PhysicalInputHandler → sendFriendAwareInput. */
    internal val physicalInput = AndroidPhysicalInputRouter(PhysicalInputHandler(this))
    /** Lab gamepad tester; a mapping saved there is applied at once to the live reader. */
    internal val testeurManette = TesteurManette(this) { device, reglage -> gamepad.setCorrectionForDevice(device, reglage) }
    /**
     * The gyro aim controller is stopped on every onPause. Because the property is lazy, that
     * first pause builds it if nothing else has.
     */
    internal val gyroAim by lazy(GyroAimControllerFactory(this))
    internal val touchSettings by lazy(TouchSettingsFlowProvider(this))
    internal val gamepadSettings by lazy(GamepadSettingsFlowProvider(this))
    internal val remoteKeyRepeat by lazy(RemoteKeyRepeatFactory(this))
    /** Keys pressed inside the gamepad/touch settings dialogs are kept from the PC after they close. */
    internal val menuInputBoundary = MenuInputBoundary()
    /** Click (relative touchpad) control mode; false = virtual gamepad. */
    internal var clickMode = false
    // Registered with InputManager (onCreate/onDestroy), the 200 ms gamepad re-emit,
    // the hidden field of the remote keyboard (created on first ouvrirClavierDistant)
    internal val manetteListener = ManetteListener(this)
    internal val rappelInput = RappelInputRunnable(this)
    /**
     * Null until the remote keyboard is first opened.
     */
    internal var remoteKeyboardField: EditText? = null
    // ---- Links area: pairing, Lume Friends, incoming links, updates (MainActivityLinks.kt) ----
    internal val pairingPanel by lazy(PairingPanelFactory(this))
    internal var pairingCodeInput: EditText? = null
    /**
     * Pairing follows the same pattern as the other flows: a generation counter and a Job, plus
     * the device confirmed by pairing and a pending QR scan request.
     */
    internal var pairingGeneration = 0L
    internal var pairingConfirmedDevice: String? = null
    internal var pairingJob: Job? = null
    internal var scanQr: DemandeScanQr? = null

    /**
     * The Lazy object itself is kept next to the delegated property. Code can then call
     * `isInitialized()` without building the flow, while reading `friendsGuest` builds it.
     */
    internal val friendsGuestFlow = lazy(FriendsGuestFlowFactory(this))
    internal val friendsGuest by friendsGuestFlow
    internal val friendsHostFlow = lazy(FriendsHostFlowFactory(this))
    /**
     * The first read of `friendsHost`, for example in ouvrirParticipantsSessionManage, builds the
     * host flow.
     */
    internal val friendsHost by friendsHostFlow
    internal var friendsJob: Job? = null
    /**
     * The invite id, permissions and target of a Friends session joined as a guest.
     * ouvrirParticipantsSessionCurrent treats a non-null invite id as being a guest.
     */
    internal var activeFriendInviteId: String? = null
    internal var activeFriendPermissions: FriendPermissions? = null
    internal var activeFriendTarget: String? = null

    internal var linkDialog: android.app.Dialog? = null

    internal val updateDialog by lazy(AppUpdateDialogFactory(this))
    // ===== LabPro area: Lume Pro (MainActivityLabPro.kt) =====
    internal val proPanel by lazy(ProPanelFactory(this))
    internal val proAdmin by lazy(ProAdminFlowFactory(this))
    internal val proFleetRequests by lazy(ProFleetRequestsFactory(this))
    /**
     * True while the Pro panel has been opened. onStop closes the admin flow only in that case,
     * and Back checks it before reading the panel.
     */
    internal var proPanelOpened = false
    internal var proQuery = ""
    internal var proClientId: String? = null
    internal var proFleetSnapshot: ProFleet? = null
    internal var proSessionActive = false
    internal var proCapabilitiesJob: Job? = null

    // ===== LabPro area: Lab / diagnostics =====
    internal val labo by lazy(LaboPanelFactory(this))
    internal val labHome by lazy(LabHomePanelFactory(this))
    internal val fpsRunPanel by lazy(FpsRunPanelFactory(this))
    internal val diagnosticReportFlow by lazy(DiagnosticReportFlowFactory(this))
    internal var labOpenForTelemetry = false
    internal var labReturnToUtility = false
    internal var labReadGeneration = 0L
    internal var labReadJob: Job? = null
    internal var agentHdrDiagnostic: AgentHdrDiagnostic? = null
    internal var fpsTest: GuidedFpsTest? = null
    internal var fpsReport: NativeCampaignReport? = null
    internal var fpsResultOwner: String? = null
    internal var fpsResultText = ""
    /**
     * Lab state of the FPS test, campaign and report sending. onDestroy cancels both the campaign
     * and the FPS test with the same reason text.
     */
    internal var reportSending = false
    internal var campaignExecution: OwnedLabCampaign? = null
    internal var campaignHudRun: String? = null
    internal var campagneLatenceJob: Job? = null
    internal var campagneLatenceIndex = 0
    /**
     * Results of the latency campaign, collected block by block while `campagneLatenceIndex`
     * advances through it.
     */
    internal val campagneLatenceResultats: MutableList<NativeLatencyBlockResult> = mutableListOf()
    internal var campagneLatenceRecorder: NativeLatencyBlockRecorder? = null
    internal var campagneLatenceSlot: NativeLatencyEvidenceSlot? = null
    internal var matteo7Active = false
    // LabPanel callbacks that LaboPanelFactory forwards to (the Labo*Action and Labo*Toggle classes are their bodies).
    internal val onFermer: () -> Unit = LaboCloseAction(this)
    internal val onTester: ((List<String>) -> Unit) -> Unit = LaboConnectionTestAction(this)
    internal val onSequenceFps: () -> Unit = LaboCadenceTestAction(this)
    internal val onLatencyCampaignStart: () -> Unit = LaboPacerAction(this)
    internal val onLatencyCampaignStop: () -> Unit = LaboLatencyStopAction(this)
    internal val onLatencyEvidenceSubmit: (Double) -> Unit = LaboLatencyProofAction(this)
    internal val onMatteo7Start: () -> Unit = LaboMatteo7Action(this)
    internal val onCampaignReports: () -> Unit = LaboSavedReportsAction(this)
    internal val onEnvoyer: ((String) -> Unit) -> Unit = LaboManualReportAction(this)
    /**
     * The three toggles are lazy because `getSharedPreferences` needs the base context, which is
     * only attached after construction.
     */
    internal val onAudioDiagnostics: (Boolean) -> Unit by lazy { LaboAudioRmsToggle(getSharedPreferences("lume", MODE_PRIVATE), this) }
    internal val onSessionRefresh: (Boolean) -> Unit by lazy { LaboSessionRefreshToggle(getSharedPreferences("lume", MODE_PRIVATE), this) }
    internal val onDiscoveryIceOnly: (Boolean) -> Unit by lazy { LaboIceOnlyToggle(getSharedPreferences("lume", MODE_PRIVATE), this) }

    // ===== NESTED CLASSES    /** Route of a running-apps read/command: the session's source, or a PC chosen from home. Compared by identity. */
    internal class RunningRoute(val device: CloudDevice?, val source: ConnectionTarget?)

    /** Route of the profiles panel (identity only); `account` is the signed-in e-mail when it opened. */
    internal class ProfilesRoute(val scope: AndroidSessionPreferenceScope, val account: String?)
    // ===== NESTED CLASS (Settings) =====
    /** Route of one advanced-quality change; a late confirmation for another route is ignored. */
    internal class AdvancedRoute(val target: ConnectionTarget?, val engine: WebRtcSession?, var generation: Long)
    // ===== NESTED CLASS (LabPro) — session snapshot taken before a lab campaign =====
    internal data class CampaignSessionSnapshot(
        val target: ConnectionTarget,
        val profile: DeviceProfile,
        val monitor: Int?,
        val preferences: CampaignRestorePreferences,
    )

    /**
     * Holds stateless checks that take the activity as a parameter. Each compares values captured
     * when a dialog or sheet opened against the live fields, and all require `userStopped` to be
     * false. The control check also requires `multiReceiverSupported`. The participants check
     * instead requires that the guest state, meaning whether an invite id is set, is unchanged.
     * Because the activity is a parameter, listener objects can call these checks later without
     * holding extra state.
     */
    internal companion object {
        /** Control flow still current: same session snapshot, same controller session, same role, transfer supported. */
        fun ouvrirControleSessionCurrent(
            activity: MainActivity,
            owner: LabCampaignContext,
            engine: WebRtcSession,
            id: String,
            controller: Boolean,
        ): Boolean = !activity.userStopped &&
            activity.multiReceiverSupported &&
            owner.matches(
                activity.session,
                activity.target,
                activity.activeCloudDevice?.id,
                activity.sessionUiGeneration,
                activity.loginGeneration,
            ) &&
            engine.currentSessionId == id &&
            engine.canControl == controller

        /** Participants sheet still current: as above (without the transfer gate) and the same guest state. */
        fun ouvrirParticipantsSessionCurrent(
            activity: MainActivity,
            owner: LabCampaignContext,
            engine: WebRtcSession,
            id: String,
            controller: Boolean,
            guest: Boolean,
        ): Boolean = !activity.userStopped &&
            owner.matches(
                activity.session,
                activity.target,
                activity.activeCloudDevice?.id,
                activity.sessionUiGeneration,
                activity.loginGeneration,
            ) &&
            engine.currentSessionId == id &&
            engine.canControl == controller &&
            (activity.activeFriendInviteId != null) == guest

        /** Opens the Friends host manager on this session's PC (invite when sessionParticipantId is null). */
        fun ouvrirParticipantsSessionManage(
            device: CloudDevice,
            mayManage: Boolean,
            engine: WebRtcSession,
            activity: MainActivity,
            owner: LabCampaignContext,
            id: String,
            controller: Boolean,
            guest: Boolean,
            sessionParticipantId: String?,
        ) {
            // Nothing happens when management is not allowed or the session has changed since the
            // sheet opened; there is no message.
            if (!mayManage || !ouvrirParticipantsSessionCurrent(activity, owner, engine, id, controller, guest)) return
            // Passes a MainActivityParticipantsManage carrying the same snapshot, so the host flow
            // can test currency again later with the same values.
            activity.friendsHost.fromSession(
                device.id,
                MainActivityParticipantsManage(activity, owner, engine, id, controller, guest),
                sessionParticipantId,
            )
        }

        /** The display choice still belongs to this target and session generation. */
        internal fun choisirEcranCurrent(activity: MainActivity, target: ConnectionTarget, generation: Long): Boolean =
            activity.target == target && activity.sessionUiGeneration == generation && !activity.userStopped

        /** The audio choice still belongs to this target, engine, generation and preference scope. */
        internal fun choisirSourceAudioEligible(
            activity: MainActivity,
            target: ConnectionTarget,
            engine: WebRtcSession,
            generation: Long,
            scope: AndroidSessionPreferenceScope,
        ): Boolean = activity.target == target &&
            activity.session === engine &&
            activity.sessionUiGeneration == generation &&
            activity.sessionPreferenceScope == scope &&
            !activity.userStopped

        /** Click in the audio-output dialog built by choisirSourceAudio (MainActivityOnClickListener). */
        internal fun confirmDialogClick(
            activity: MainActivity,
            scope: AndroidSessionPreferenceScope,
            text: String,
            label: String,
            target: ConnectionTarget?,
            session: WebRtcSession?,
            generation: Long,
            dialog: DialogInterface,
            which: Int,
        ) = activity.confirmerChoixAudio(scope, text, label, target, session, generation, dialog, which)


        /** The refused-offer choice still belongs to the session it was made for. */
        internal fun gererEchecOffreCurrent(activity: MainActivity, owner: LabCampaignContext?): Boolean =
            !activity.userStopped && activity.session != null && (owner == null || owner.matches(
                activity.session,
                activity.target,
                activity.activeCloudDevice?.id,
                activity.sessionUiGeneration,
                activity.loginGeneration,
            ))

        /** Presents the refused-offer choice ("Adapter la connexion" / "Ce PC est déjà contrôlé"). */
        internal fun gererEchecOffrePresent(
            activity: MainActivity,
            reason: CompatibilityReason,
            request: CompatibilityRequest,
            owner: LabCampaignContext?,
            engine: WebRtcSession,
            target: ConnectionTarget,
            monitor: Int?,
            bascule: Boolean,
        ) {
            // Not current any more, or already on screen (a resume re-presents only a closed choice).
            if (!gererEchecOffreCurrent(activity, owner) || activity.compatibility.isShowing) return
            // The video limits come from three sources: the source width, the session's display
            // cadence and a relay flag. The flag is derived from the last stats path. With no
            // stats, or with the path "inconnu", it is null. A path that starts with "Relais"
            // gives true, and any other known path gives false.
            activity.compatibility.open(
                host = activity.nomHoteSession(target),
                reason = reason,
                requested = request,
                limits = AdvancedVideoLimits(
                    activity.settingsSourceWidth,
                    activity.cadenceEcranSession(),
                    engine.derniereStats()?.path?.takeIf { it != "inconnu" }?.startsWith("Relais"),
                ),
                current = EchecOffreCurrentCheck(activity, owner),
                retry = EchecOffreNextRequest(activity, owner, engine, target, monitor),
                diagnostic = EchecOffreDiagnostic(activity, reason, request, owner),
                cancel = EchecOffreRetour(activity, bascule, engine, owner),
                takeControl = if (reason == CompatibilityReason.CONTROL) {
                    // A take-control action is offered only for the CONTROL reason; for any other
                    // reason the dialog receives null.
                    EchecOffreControlStart(activity, owner, target, request, monitor, engine)
                } else null,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflation must come first, since every cached view below and every lazy panel built from
        // `binding` reads it.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        status = binding.status
        hud = binding.hud
        menuPill = binding.menuPill
        receiverRolePill = binding.receiverRolePill
        controlModePill = binding.controlModePill
        remoteKeyboardPill = binding.remoteKeyboardPill
        passwordInput = binding.passwordInput
        renderer = binding.video
        touchpad = binding.touchpad
        desktopTouch = binding.desktopTouch
        latencyCampaignHud = binding.latencyCampaignHud
        // ON_CREATE is dispatched only after the view fields are set and before any launch below
        // uses `lifecycleScope`.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)

        // When a key is missing, defaults apply: haptics on, image fill off and pen input off.
        val prefs = getSharedPreferences("lume", MODE_PRIVATE)
        // The stored orientation is loaded before it is applied, and it is applied with no session
        // active.
        orientationMode = orientationStore.load()
        orientationPourSession(false)
        // The touchpad and the physical gamepad reader each get their own GamepadSnapshotHandler
        // for this activity. The desktop overlay likewise gets its own PhysicalInputHandler.
        touchpad.setOnInput(GamepadSnapshotHandler(this))
        touchpad.haptique = prefs.getBoolean("touch_haptics", true)
        desktopTouch.setOnInput(PhysicalInputHandler(this))
        desktopTouch.setOnKeyboardRequested(KeyboardOpener(this))
        desktopTouch.imageFill = prefs.getBoolean("ui_image_fill", false)
        desktopTouch.penInputEnabled = prefs.getBoolean("pen_input", false)
        // Image fill selects SCALE_ASPECT_FILL, which covers the view and crops. Without it
        // SCALE_ASPECT_FIT shows the whole image with bars. The choice is read once here.
        renderer.setScalingType(
            if (desktopTouch.imageFill) RendererCommon.ScalingType.SCALE_ASPECT_FILL else RendererCommon.ScalingType.SCALE_ASPECT_FIT
        )
        // Each click builds a new KeyboardOpener and invokes it at once.
        remoteKeyboardPill.setOnClickListener { KeyboardOpener(this)() }
        menuPill.setOnClickListener { montrerLanceur() }
        // The HUD button toggles: it hides a visible HUD, and otherwise asks ouvrirStatistiques to
        // show it.
        binding.hudButton.setOnClickListener {
            if (hud.visibility == View.VISIBLE) hud.visibility = View.GONE else ouvrirStatistiques()
        }
        binding.labButton.setOnClickListener { LabHomeOpener(this)() }
        latencyCampaignHud.measure = CampaignEvidenceHandler(this)
        latencyCampaignHud.stop = CampaignStopHandler(this)
        // A null device yields null. Otherwise the device goes through ReglageLookup, which
        // connects corrections saved in the gamepad tester to the live reader.
        gamepad.correctionForDevice = { device -> device?.let(ReglageLookup(this)) }
        (getSystemService(INPUT_SERVICE) as InputManager).registerInputDeviceListener(manetteListener, ui)
        // The first gamepad re-emit is due after 200 ms and the first diagnostics tick after 120
        // s.
        ui.postDelayed(rappelInput, 200L)
        ui.postDelayed(diagTick, 120_000L)

        // The incoming link is stored before the consent notice, so it waits in the inbox while
        // the notice is pending. `presenterDestination` in the callback can then act on it.
        takeIncomingLinkIntent(intent, incomingLinks)
        // L'avis d'envoi des données techniques, montré une fois ; le démarrage suit la réponse.
        DiagConsentement.informerSiBesoin(this) {
            // demarrer first puts up either the login screen or the device barrier.
            // presenterDestination then runs against that state, and crash uploads are started
            // last.
            demarrer()
            presenterDestination()
            CrashUploadAction(this)()
        }
    }

    /** Barrière d'accueil : rien d'autre ne s'affiche avant que la liste des PC soit connue. */
    private fun demarrer() {
        // An empty message reaches showLogin, which skips the text update for an empty string and
        // shows the panel as is.
        if (!cloud.isLoggedIn()) {
            showLogin("")
            return
        }
        loadDevices(showCachedFirst = true)
    }

    /**
     * Charge la liste des PC du compte. Au démarrage, la barrière d'accueil reste affichée jusqu'au
     * résultat, et propose de réessayer au bout de 4 s.
     */
    internal fun loadDevices(showCachedFirst: Boolean = false, sessionPriority: Boolean = false) {
        val account = cloud.email
        // A logged-in client with no e-mail is handled like a logged-out one, because the account
        // key is required for the cache and the load.
        if (!cloud.isLoggedIn() || account == null) {
            showLogin("Connecte-toi pour retrouver tes PC.")
            return
        }
        // Cancelling the previous job and incrementing the generation together means only this
        // call's block can still apply its result.
        devicesLoadJob?.cancel()
        val generation = ++devicesLoadGeneration
        // The mutable box carries the bootstrap ticket into LoadDevicesBlock. It stays null when
        // the list was already known, so no barrier exists to close.
        val bootTicket = Ref.ObjectRef<Long?>()
        // `bootstrap` is fixed before the cache is read. Even if the cache fills `devices`, the
        // barrier still shows for this load. For example, with 3 cached PCs and an empty list
        // beforehand, the barrier appears with the cached list already set.
        val bootstrap = devices.isEmpty()
        if (showCachedFirst && bootstrap) devices = personalInventoryCache.read(account)
        if (bootstrap) {
            val ticket = bootstrapState.begin()
            bootTicket.element = ticket
            bootstrapPanel.loading()
            bootstrapPanel.visibility = View.VISIBLE
            bootstrapPanel.bringToFront()
            // Only one slow notice is ever pending: a previous one is removed before the new one
            // is posted.
            bootstrapSlow?.let(ui::removeCallbacks)
            // After 4 000 ms the notice switches the panel to its slow variant, but only if
            // `markSlow` accepts this load's ticket.
            bootstrapSlow = Runnable { if (bootstrapState.markSlow(ticket)) bootstrapPanel.loading(slow = true) }
                .also { ui.postDelayed(it, 4_000L) }
        }
        // The block is built before the launch with every value it needs, including the current
        // login generation. It receives the inverse of `sessionPriority`.
        val block = LoadDevicesBlock(this, account, !sessionPriority, bootstrap, bootTicket, generation, loginGeneration)
        devicesLoadJob = lifecycleScope.launch { block(this) }
    }

    /** Accès local depuis la barrière : le chargement du compte est abandonné. */
    internal fun quitterDemarrageLocal() {
        // Cancels the ticket, the pending slow notice and the load job, then clears the barrier.
        // This exit leaves no device load running.
        bootstrapState.cancel()
        bootstrapSlow?.let(ui::removeCallbacks)
        bootstrapSlow = null
        devicesLoadJob?.cancel()
        bootstrapPanel.clear()
        loginPanel.open()
        // The welcome panel opens directly on its LOCAL page.
        loginPanel.showPage(WelcomePage.LOCAL)
        loginPanel.bringToFront()
    }

    /** Écran d'accueil et de connexion, avec un message éventuel. */
    internal fun showLogin(message: String, interrompre: Boolean = true) {
        // With `interrompre` false the barrier is left in place and only the welcome panel is
        // shown on top.
        if (interrompre) {
            bootstrapState.cancel()
            bootstrapSlow?.let(ui::removeCallbacks)
            bootstrapSlow = null
            bootstrapPanel.clear()
        }
        loginPanel.open()
        if (message.isNotEmpty()) loginPanel.update(message, false)
        loginPanel.bringToFront()
    }

    internal fun doLogin() {
        // The e-mail is trimmed, but the password is taken exactly as typed.
        val mail = binding.emailInput.text.toString().trim()
        val pwd = passwordInput.text.toString()
        if (mail.isEmpty() || pwd.isEmpty()) {
            loginPanel.showFailure("Saisis ton e-mail et ton mot de passe.")
            return
        }
        loginJob?.cancel()
        // A new generation is taken after cancelling the previous job; the attempt receives it so
        // it can check it still matches.
        val generation = ++loginGeneration
        loginPanel.update("Connexion…", true)
        loginJob = lifecycleScope.launch { loginAttempt(this@MainActivity, mail, pwd, generation) }
    }

    internal fun annulerConnexionAccueil() {
        // Only the generation and job change here, so an attempt already past its last
        // cancellation point still sees a newer generation.
        loginGeneration += 1
        loginJob?.cancel()
        loginPanel.update("Connexion annulée.", false)
    }

    internal fun logoutExplicitly() {
        // The logout bumps the login generation and stops any device load before the cloud call
        // starts.
        loginGeneration += 1
        devicesLoadJob?.cancel()
        fermerCompteAide()
        lifecycleScope.launch {
            try {
                deconnecterCompteCloud()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
            devices = emptyList()
            accountCapabilities = AccountCapabilities()
            showLogin("Tu es déconnecté.")
        }
    }

    internal fun actualiserAccesCompte() {
        // Each call supersedes the previous one by generation; earlier refreshes are not cancelled
        // here.
        val generation = ++accountAccessGeneration
        lifecycleScope.launch { refreshAccountAccess(this, generation) }
    }

    /** Montre le panneau compte et aide sur la page qu'il porte (compte, guides ou un guide). */
    internal fun montrerCompteAide() {
        accountHelp.visibility = View.VISIBLE
        accountHelp.bringToFront()
    }

    internal fun ouvrirComptePersonnel() {
        // The panel is first filled from the capabilities already held, with relay support off and
        // empty text. The refresh then fetches current access.
        accountHelp.updateAccess(accountCapabilities, relaySupported = false, "")
        montrerCompteAide()
        actualiserAccesCompte()
    }

    internal fun fermerCompteAide() {
        accountHelp.visibility = View.GONE
        // Closing forgets where the panel came from; each opener sets its own flag again.
        utilityFromLogin = false
        utilityFromPairing = false
        utilityFromSession = false
    }

    internal fun ouvrirAideConnexion() {
        utilityFromLogin = true
        // Connection help opens on the PC guide. Session help passes its guide through, and it may
        // be null.
        accountHelp.openHelp(HelpGuide.PC)
        accountHelp.visibility = View.VISIBLE
        accountHelp.bringToFront()
    }

    internal fun ouvrirAideSession(guide: HelpGuide? = null) {
        utilityFromSession = true
        accountHelp.openHelp(guide)
        accountHelp.visibility = View.VISIBLE
        accountHelp.bringToFront()
    }

    /** Pose un panneau par-dessus le contenu, sur toute la surface. */
    internal fun ancrer(view: View) {
        // The view is added last to the root at MATCH_PARENT in both directions, so it covers the
        // content until another child is brought to the front.
        binding.root.addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        appResumed = true
        // ON_RESUME is dispatched before the rest of resume, so work launched below runs in a
        // resumed lifecycle.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        devicePreferencesFlow.foreground()
        resumeCompatibility?.invoke()
        // The stream control mode is applied only when no panel covers the stream.
        if (!panneauOuvert()) appliquerModeControleStream()
        orientationPourSession(orientationSessionActive)
        presenterDestination()
    }

    override fun onPause() {
        // ON_PAUSE is dispatched before cleanup. Friends, gyro, key repeat and both input routers
        // are then released or reset, so no input is held while the app is away.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        appResumed = false
        devicePreferencesFlow.background()
        suspendreFriends()
        profilesConfirmation?.dismiss()
        gyroAim.stop()
        remoteKeyRepeat.cancel()
        physicalInput.releaseAll()
        gamepad.reset()
        // Clearing the boundary forgets presses begun in a settings dialog, so none is swallowed
        // after resume.
        menuInputBoundary.clear()
        masquerControlesTactiles()
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // The Pro admin flow is closed on stop, but only when the Pro panel had been opened.
        if (proPanelOpened) proAdmin.close()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // `setIntent` makes later `getIntent` calls return this link instead of the launch intent.
        setIntent(intent)
        takeIncomingLinkIntent(intent, incomingLinks)
        presenterDestination()
    }

    /**
     * Teardown order matters. The input listener is removed and owned work is cancelled first.
     * Every handler callback is then removed, and only after that is `userStopped` set and the
     * connection start cancelled. The session is released last before ON_DESTROY, which cancels
     * the remaining `lifecycleScope` jobs.
     */
    override fun onDestroy() {
        (getSystemService(INPUT_SERVICE) as InputManager).unregisterInputDeviceListener(manetteListener)
        testeurManette.desarmer()
        campaignExecution?.cancel("Application fermée")
        fpsTest?.cancel("Application fermée")
        arreterPollingControle()
        clearReplacementTransferWakeBridge()
        renameDialog?.dismiss()
        associationDialog?.dismiss()
        ui.removeCallbacksAndMessages(null)
        userStopped = true
        connectionStartJob?.cancel()
        stopTicketRefresh()
        compatibility.close()
        devicePreferencesFlow.close()
        session?.release()
        session = null
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    /** Retour : le panneau du dessus se ferme d'abord, puis la session demande confirmation. */
    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        // The first matching branch wins, so the order is the priority: profiles first, then
        // running apps, launcher, advanced quality, settings and virtual display. The lab screens,
        // Pro, pairing, the session and the preparation follow, and the activity default comes
        // last.
        when {
            profilesPanel.visibility == View.VISIBLE -> confirmerAbandonProfil(BackPressedCallback(this))
            runningAppsPanel.visibility == View.VISIBLE -> fermerProgrammes(confirmationRequise = true)
            // The launcher and settings panels first try their own internal back; only when that
            // returns false is the panel closed.
            launcher.visibility == View.VISIBLE -> if (!launcher.back()) montrerLanceur(false)
            advancedFrame != null && advancedPanel.visibility == View.VISIBLE -> quitterQualiteAvancee()
            settingsFrame != null && reglages.visibility == View.VISIBLE -> if (!reglages.back()) fermerReglages()
            virtualPanel.visibility == View.VISIBLE -> virtualPanel.onFermer?.invoke()
            // The FPS run panel can be left only when no test is running. While one runs, this
            // branch is skipped and a later branch handles Back.
            fpsRunPanel.visibility == View.VISIBLE && fpsTest?.running != true -> {
                fpsRunPanel.visibility = View.GONE
                ouvrirLabo()
            }
            labo.visibility == View.VISIBLE -> ouvrirLabo()
            labHome.visibility == View.VISIBLE -> fermerLabo()
            proPanelOpened && proPanel.visibility == View.VISIBLE -> if (!proPanel.back()) fermerLumePro()
            pairingPanel.visibility == View.VISIBLE -> fermerAssociation()
            // A live session or an active reconnect asks for confirmation instead of leaving.
            session != null || reconnectPresentation.active -> confirmerSortieSession()
            preparationActive -> annulerPreparation()
            else -> super.onBackPressed()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The rest of a press begun in the gamepad or touch settings stays away from the PC.
        if (menuInputBoundary.swallows(event)) return true
        if (testeurManette.onKeyEvent(event)) return true
        // Events reach the PC only when a session exists, it can control, and no panel is open.
        // The gamepad is tried before the keyboard, and anything unhandled goes to the normal view
        // dispatch.
        if (session?.canControl == true && !panneauOuvert()) {
            if (gamepad.onKeyEvent(event)) return true
            if (physicalInput.handleKeyboard(event)) return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        // Generic motion follows the same order as keys, with the mouse router in place of the
        // keyboard.
        if (menuInputBoundary.swallowsMotion(ev)) return true
        if (testeurManette.onMotionEvent(ev)) return true
        if (session?.canControl == true && !panneauOuvert()) {
            if (gamepad.onMotionEvent(ev)) return true
            if (physicalInput.handleMouse(ev)) return true
        }
        return super.dispatchGenericMotionEvent(ev)
    }

    // Mouse buttons and drags come as touch events with a mouse source; fingers go on to the overlays.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only events the mouse router claims are consumed here; finger touches return false from
        // it and continue to the views.
        if (session?.canControl == true && !panneauOuvert() && physicalInput.handleMouse(ev)) return true
        return super.dispatchTouchEvent(ev)
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {
        super.onPointerCaptureChanged(hasCapture)
        // The physical input router is told whenever pointer capture is gained or lost.
        physicalInput.pointerCaptureChanged(hasCapture)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The camera permission result is offered to the app first and goes to the platform only
        // when the app does not take it.
        if (!recevoirPermissionCamera(requestCode, grantResults)) super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The QR scan result is offered to the app first; other results go to the platform.
        if (!recevoirScanQr(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }
}
