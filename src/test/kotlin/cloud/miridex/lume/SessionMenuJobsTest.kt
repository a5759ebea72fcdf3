/*
 * Tests the in-session menu of MainActivity connected straight to a HelioStandIn agent; only the
 * two home-screen tests start a CloudStandIn, each their own. connected starts a session on the
 * parsed target and waits for multi-receiver support. otherReceiver adds a second WebRtcSession as
 * the other device on the same PC, and spectator joins while that device holds control. Tests tap
 * menu labels with Ui, read the agent's windows and control-transfer queues through
 * SignalingClient, and advance the main looper clock where polling or follow-ups pause between
 * reads.
 */
package cloud.miridex.lume

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import cloud.miridex.lume.standin.CloudStandIn
import cloud.miridex.lume.standin.HelioStandIn
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** D3, D4, D5, D6, D14, E9, D11, D12, D13: the in-session menu, programs on the PC, profiles, control and participants. */
@RunWith(RobolectricTestRunner::class)
class SessionMenuJobsTest {
    /**
     * A new agent per test instance; up starts it and down stops it.
     */
    private val agent = HelioStandIn()
    /**
     * Tests that swap in an older agent reassign it, so connected, otherReceiver and windows all
     * use whichever agent the test started.
     */
    private lateinit var target: ConnectionTarget
    /**
     * Kept so D12 can pause and resume the activity it built.
     */
    private lateinit var screen: ActivityController<MainActivity>

    @Before fun up() {
        Ui.noticeAnswered()
        // Activities get a display (Activity.getDisplay, read by the session's device profile).
        System.setProperty("robolectric.createActivityContexts", "true")
        // !! makes up fail at once if the agent's address does not parse.
        target = ConnectionTarget.parse(agent.start().removePrefix("http://"))!!
    }

    @After fun down() = agent.stop()

    /**
     * startSession skips the home screens. The wait needs both a connected session and
     * multiReceiverSupported, since the control and participant tests build on both.
     */
    private fun connected(): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        activity.startSession(target, "Connexion…")
        Ui.waitUntil(activity, "session connectée") { activity.session?.estConnectee() == true && activity.multiReceiverSupported }
        return activity
    }

    /** The other device on the same PC: a second receiver of the agent, outside the activity. */
    private fun otherReceiver(role: NativeReceiverRole, token: String? = null, engine: WebRtcSession? = null): Pair<WebRtcSession, String> {
        // Passing an existing engine reuses it, which D12 uses to reconnect the same device with a
        // granted transfer token. The role and the optional token are set before connect, and the
        // returned pair carries the agent's session id for that receiver.
        val other = engine ?: WebRtcSession(RuntimeEnvironment.getApplication(), {}, {}, false, false, {}, {}, { emptyList() })
        other.prepareReceiverRole(role, token)
        return other to runBlocking { other.connect(target, SignalingClient(), DeviceProfile(1080, 2400, 2.75, 60, 8)) }
    }

    /** The activity joins a PC that the other device controls, as a spectator ("Regarder seulement"). */
    private fun spectator(): MainActivity {
        // It needs otherReceiver(CONTROLLER) to have run first, so that the PC is occupied and the
        // compatibility panel shows. Choosing "Regarder seulement" and continuing joins with
        // canControl false.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.startSession(target, "Connexion…")
        Ui.waitUntil(activity, "PC déjà contrôlé") { activity.compatibility.isShowing }
        Ui.tap(activity.compatibility.panel!!, "Regarder seulement")
        Ui.tap(activity.compatibility.panel!!, "Continuer avec cette demande")
        Ui.waitUntil(activity, "spectateur connecté") {
            activity.session?.estConnectee() == true && activity.session?.canControl == false && activity.multiReceiverSupported
        }
        return activity
    }

    /** As Ui.waitUntil, with the main looper's clock moving on (the polling and the request follow-up pause between reads). */
    private fun waitWithClock(activity: MainActivity, what: String, condition: () -> Boolean) =
        Ui.waitUntil(activity, what) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition() }

    /** Lets about 3 s of main-looper time pass, with the agent's answers coming in meanwhile. */
    private fun letTimePass() = repeat(30) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(10) }

    /**
     * The menu opens from the pill; "Ta session" appearing shows it is on screen.
     */
    private fun menu(activity: MainActivity) {
        activity.menuPill.performClick()
        Ui.waitForText(activity, "Ta session")
    }

    /**
     * Titles come in the agent's order, which D5 relies on to see the focused window move to the
     * front.
     */
    private fun windows() = runBlocking { SignalingClient().fetchRunningApps(target) }.map { it.displayTitle }

    /**
     * Matches on contains, so any toast whose text includes the phrase passes. Before any toast
     * the text is null, and the condition is false.
     */
    private fun toast(activity: MainActivity, text: String) =
        waitWithClock(activity, "toast « $text »") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    private fun confirm(label: String) {
        // Asserting isShowing makes a dialog left over from an earlier step fail here instead of
        // being clicked.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val which = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).first { dialog.getButton(it).text == label }
        dialog.getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * "Reprendre" closes the menu: the launcher is hidden and the session is still connected.
     */
    @Test fun D3_theMenuOpensOverTheStreamAndResumes() {
        val activity = connected()
        menu(activity)
        Ui.tap(activity, "Reprendre")
        assertFalse(activity.launcher.isShown)
        assertTrue(activity.session?.estConnectee() == true)
    }

    /**
     * Swaps in an agent without the launch/catalog route before connecting. The menu must still
     * open, and the catalogue page reports that the catalogue is unavailable.
     */
    @Test fun D3_aCatalogueFailureStillShowsTheMenu() {
        agent.stop()
        val older = HelioStandIn(missingRoutes = setOf("launch/catalog"))
        target = ConnectionTarget.parse(older.start().removePrefix("http://"))!!
        try {
            val activity = connected()
            menu(activity)
            Ui.tap(activity, "Jeux et applications")
            Ui.waitForText(activity, "Catalogue indisponible")
        } finally {
            older.stop()
        }
    }

    /**
     * Each poll moves the clock forward one second. Both lines need a non-zero rate, e.g. "Images
     * décodées : 30 i/s"; [1-9]\d* rejects a rate of 0.
     */
    @Test fun D14_liveStatisticsExplainTheStream() {
        val activity = connected()
        menu(activity)
        Ui.tap(activity, "Statistiques")
        Ui.waitUntil(activity, "statistiques du flux") {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            Regex("""1920x1080 · [1-9]\d* fps""").containsMatchIn(activity.hud.text) &&
                Regex("""Images décodées : [1-9]\d* i/s""").containsMatchIn(activity.hud.text)
        }
        assertTrue(activity.hud.text.contains("codec "))
        // The presented reading: how fresh it is, and its labelled values.
        assertTrue(activity.hud.text.contains("Relevé reçu il y a"))
        assertEquals(View.VISIBLE, activity.hud.visibility)
    }

    /**
     * Choosing Bloc-notes must open the window on the agent and set the session's identity to
     * notepad. The wait then needs the launcher gone and no switch in progress, with the session
     * still connected.
     */
    @Test fun D4_launchAnAppFromTheCatalogueThenSeeTheDesktop() {
        val activity = connected()
        menu(activity)
        Ui.tap(activity, "Jeux et applications")
        Ui.waitForText(activity, "Éditeur de texte")
        Ui.tap(activity, "Bloc-notes")
        Ui.waitUntil(activity, "Bloc-notes lancé") { windows().contains("Bloc-notes") && activity.sessionApplicationIdentity == "notepad" }
        Ui.waitUntil(activity, "retour au flux") { activity.launcher.visibility == View.GONE && !activity.basculeEnCours }
        assertTrue(activity.session!!.estConnectee())
        assertEquals("the stream is on the screen Helio gave for the app", 0, activity.ecranCourant)
        menu(activity)
        Ui.tap(activity, "Jeux et applications")
        Ui.tap(activity, "Voir le bureau")
        assertEquals(View.GONE, activity.launcher.visibility)
    }

    /**
     * OBS Studio is listed as not installed, so tapping it keeps the launcher open. Switching the
     * session to SPECTATOR then makes Bloc-notes refused with a toast, and the agent still has
     * only Explorateur Windows.
     */
    @Test fun D4_anAppNotInstalledOrASpectatorLaunchesNothing() {
        val activity = connected()
        menu(activity)
        Ui.tap(activity, "Jeux et applications")
        Ui.waitForText(activity, "Non installé sur le PC")
        Ui.tap(activity, "OBS Studio")
        assertEquals(View.VISIBLE, activity.launcher.visibility)
        activity.session!!.prepareReceiverRole(NativeReceiverRole.SPECTATOR)
        Ui.tap(activity, "Bloc-notes")
        toast(activity, "Demande le contrôle du PC avant de lancer une application.")
        assertEquals(listOf("Explorateur Windows"), windows())
    }

    /**
     * Steam is launched on the agent before connecting, so the list holds two windows. After
     * focusing, the agent lists Steam first and the running-apps panel closes.
     */
    @Test fun D5_seeTheProgramsAndBringOneToTheFront() {
        runBlocking { SignalingClient().launch(target, "steam") }
        val activity = connected()
        menu(activity)
        Ui.tap(activity, "Programmes en cours")
        Ui.waitForText(activity, "steam.exe")
        assertTrue(Ui.texts(activity).containsAll(listOf("Explorateur Windows", "Steam")))
        Ui.tap(activity, "Mettre au premier plan")
        toast(activity, "Fenêtre mise au premier plan selon Helio")
        assertEquals(listOf("Steam", "Explorateur Windows"), windows())
        assertEquals(View.GONE, activity.runningAppsPanel.visibility)
    }

    /**
     * Closing Bloc-notes needs confirmation; afterwards the list is read again until the window no
     * longer appears, and the agent keeps only Explorateur Windows.
     */
    @Test fun D6_closeAProgramThenTheListIsReadAgain() {
        runBlocking { SignalingClient().launch(target, "notepad") }
        val activity = connected()
        menu(activity)
        Ui.tap(activity, "Programmes en cours")
        Ui.waitForText(activity, "notepad.exe")
        Ui.tap(activity, "Fermer…")
        confirm("Fermer")
        toast(activity, "« Bloc-notes » fermé selon Helio.")
        Ui.waitUntil(activity, "liste relue") { !Ui.texts(activity).contains("Bloc-notes") }
        assertEquals(listOf("Explorateur Windows"), windows())
    }

    /**
     * The list was read while Steam was open, and the window is closed behind it. The focus
     * request then names a window the agent no longer has and is reported as unconfirmed. As a
     * spectator, a refresh explains that window commands are unavailable and hides "Fermer…".
     */
    @Test fun D5_aFocusNotConfirmedOrASpectatorGetsNoWindowCommand() {
        runBlocking { SignalingClient().launch(target, "steam") }
        val activity = connected()
        menu(activity)
        Ui.tap(activity, "Programmes en cours")
        Ui.waitForText(activity, "steam.exe")
        // Closed on the PC meanwhile: Helio no longer knows the window.
        val steam = runBlocking { SignalingClient().fetchRunningApps(target) }.first { it.displayTitle == "Steam" }
        runBlocking { SignalingClient().closeApp(target, steam.hwnd) }
        Ui.tap(activity, "Mettre au premier plan")
        Ui.waitForText(activity, "Mise au premier plan non confirmée.")
        activity.session!!.prepareReceiverRole(NativeReceiverRole.SPECTATOR)
        Ui.tap(activity, "Actualiser")
        Ui.waitForText(activity, "Commandes de fenêtre indisponibles : tu n’as pas le contrôle de ce PC.")
        assertFalse(Ui.texts(activity).contains("Fermer…"))
    }

    /**
     * An agent without the apps/running route makes the running-programs page ask for a Helio
     * update.
     */
    @Test fun D5_anOlderAgentAsksForAnUpdate() {
        val older = HelioStandIn(missingRoutes = setOf("apps/running"))
        target = ConnectionTarget.parse(older.start().removePrefix("http://"))!!
        try {
            val activity = connected()
            menu(activity)
            Ui.tap(activity, "Programmes en cours")
            Ui.waitForText(activity, "Mets Helio à jour pour lire les fenêtres de ce PC.")
        } finally {
            older.stop()
        }
    }

    /**
     * The agent refuses to close Explorateur Windows, and the window stays listed.
     */
    @Test fun D6_aProtectedProgramIsRefused() {
        val activity = connected()
        menu(activity)
        Ui.tap(activity, "Programmes en cours")
        Ui.waitForText(activity, "explorer.exe")
        Ui.tap(activity, "Fermer…")
        confirm("Fermer")
        Ui.waitForText(activity, "Helio a refusé de fermer « Explorateur Windows »")
        assertEquals(listOf("Explorateur Windows"), windows())
    }

    /**
     * The scope comes from the open profiles route. load is given an AUTO default, so reading
     * IMAGE shows the override was saved, and reading AUTO after "Revenir à l’héritage" shows it
     * was removed.
     */
    @Test fun E9_saveAProfileForThisPcThenGoBackToTheInherited() {
        val activity = connected()
        menu(activity)
        Ui.tap(activity, "Qualité")
        Ui.waitForText(activity, "Profils et portée")
        Ui.tap(activity, "Profils et portée")
        Ui.waitForText(activity, "Provenance :")
        Ui.tap(activity, "Image")
        Ui.tap(activity, "Enregistrer pour les prochaines sessions")
        Ui.waitForText(activity, "Profil enregistré pour les prochaines sessions.")
        val scope = activity.profilesRoute!!.scope
        assertEquals(QualityPreset.IMAGE, activity.sessionPreferencesStore.load(scope, AndroidSessionPreferences(QualityPreset.AUTO, AndroidSessionControlMode.GAMEPAD, false)).quality)
        Ui.tap(activity, "Revenir à l’héritage…")
        confirm("Revenir à l’héritage")
        Ui.waitForText(activity, "Surcharge supprimée.")
        assertEquals(QualityPreset.AUTO, activity.sessionPreferencesStore.load(scope, AndroidSessionPreferences(QualityPreset.AUTO, AndroidSessionControlMode.GAMEPAD, false)).quality)
    }

    /**
     * Choosing Fluidité leaves an unsaved edit. Back asks first, and "Continuer l’édition" keeps
     * the panel open; "Retour" asks again, and "Abandonner" closes it.
     */
    @Test fun E9_anEditedProfileAsksBeforeItIsLeft() {
        val activity = connected()
        menu(activity)
        Ui.tap(activity, "Qualité")
        Ui.waitForText(activity, "Profils et portée")
        Ui.tap(activity, "Profils et portée")
        Ui.waitForText(activity, "Provenance :")
        Ui.tap(activity, "Fluidité")
        activity.onBackPressed()
        confirm("Continuer l’édition")
        assertEquals(View.VISIBLE, activity.profilesPanel.visibility)
        Ui.tap(activity, "Retour")
        confirm("Abandonner")
        Ui.waitUntil(activity, "profils fermés") { activity.profilesPanel.visibility == View.GONE }
    }

    /**
     * The test approves the request in the other device's name, and the activity becomes a
     * connected controller with the flow closed. The other device's own request then comes back
     * PENDING.
     */
    @Test fun D11_askForControlThenTakeIt() {
        val (other, otherId) = otherReceiver(NativeReceiverRole.CONTROLLER)
        val activity = spectator()
        menu(activity)
        Ui.tap(activity, "Demander le contrôle")
        val flow = activity.sessionControlFlow
        Ui.waitUntil(activity, "demande envoyée") { Ui.texts(flow.panel).any { it.startsWith("Demande envoyée · accord attendu") } }
        val asked = runBlocking { SignalingClient().pendingControlTransfers(target, otherId) }.single()
        runBlocking { SignalingClient().decideControlTransfer(target, otherId, asked.requestId, true) }
        waitWithClock(activity, "contrôleur") { activity.session?.canControl == true && activity.session?.estConnectee() == true }
        assertFalse(flow.isShowing)
        // The agent took the controls from the other device: it is a spectator now.
        val free = runCatching { runBlocking { SignalingClient().requestControlTransfer(target, otherId) } }
        assertEquals(NativeControlTransferState.PENDING, free.getOrThrow().state)
        other.release()
    }

    /**
     * The test refuses the request in the other device's name. The flow shows the refusal, and the
     * activity stays without control.
     */
    @Test fun D11_aRefusalLeavesTheSpectatorWatching() {
        val (other, otherId) = otherReceiver(NativeReceiverRole.CONTROLLER)
        val activity = spectator()
        menu(activity)
        Ui.tap(activity, "Demander le contrôle")
        val flow = activity.sessionControlFlow
        Ui.waitUntil(activity, "demande envoyée") { Ui.texts(flow.panel).any { it.startsWith("Demande envoyée") } }
        val asked = runBlocking { SignalingClient().pendingControlTransfers(target, otherId) }.single()
        runBlocking { SignalingClient().decideControlTransfer(target, otherId, asked.requestId, false) }
        waitWithClock(activity, "refus") { Ui.texts(flow.panel).contains("L’autre appareil a refusé. Tu restes spectateur.") }
        assertFalse(activity.session!!.canControl)
        other.release()
    }

    /**
     * The activity controls while the other device asks. The decision panel appears by polling
     * alone; accepting passes the controls, leaves the activity watching, and the agent reports
     * the request APPROVED.
     */
    @Test fun D12_approveARequestAndKeepWatching() {
        val activity = connected()
        val (other, otherId) = otherReceiver(NativeReceiverRole.SPECTATOR)
        val asked = runBlocking { SignalingClient().requestControlTransfer(target, otherId) }
        val flow = activity.sessionControlFlow
        waitWithClock(activity, "décision demandée") { flow.isShowing && Ui.texts(flow.panel).contains("Accepter et passer les commandes") }
        Ui.tap(flow.panel, "Accepter et passer les commandes")
        toast(activity, "Commandes passées. Tu continues à regarder.")
        assertFalse(activity.session!!.canControl)
        val granted = runBlocking { SignalingClient().controlTransferStatus(target, otherId, asked.requestId) }
        assertEquals(NativeControlTransferState.APPROVED, granted.state)
        other.release()
    }

    /**
     * Here the pending request is reached from the menu's list; the "Examiner · " entry is found
     * by its prefix. Refusing keeps canControl true.
     */
    @Test fun D12_passTheControlsFromTheMenuThenRefuse() {
        val activity = connected()
        val (other, otherId) = otherReceiver(NativeReceiverRole.SPECTATOR)
        runBlocking { SignalingClient().requestControlTransfer(target, otherId) }
        menu(activity)
        Ui.tap(activity, "Passer les commandes")
        val flow = activity.sessionControlFlow
        Ui.tap(flow.panel, "Voir les demandes en attente")
        Ui.waitUntil(activity, "demande listée") { Ui.texts(flow.panel).contains("1 demande en attente.") }
        Ui.tap(flow.panel, Ui.texts(flow.panel).first { it.startsWith("Examiner · ") })
        Ui.tap(flow.panel, "Refuser")
        Ui.waitUntil(activity, "refus envoyé") { Ui.texts(flow.panel).contains("Demande refusée. Tu gardes les commandes.") }
        assertTrue(activity.session!!.canControl)
        other.release()
    }

    /**
     * While the activity is paused, about 3 s pass with a request pending and no dialog shows;
     * after resume it does. Once dismissed with two "Retour" taps, it must not reopen for the same
     * request over another 3 s.
     */
    @Test fun D12_oneDialogPerRequestAndOnlyInFront() {
        val activity = connected()
        val (other, otherId) = otherReceiver(NativeReceiverRole.SPECTATOR)
        screen.pause()
        runBlocking { SignalingClient().requestControlTransfer(target, otherId) }
        letTimePass()
        assertFalse("no dialog while the app is not in front", activity.sessionControlFlow.isShowing)
        screen.resume()
        val flow = activity.sessionControlFlow
        waitWithClock(activity, "décision demandée") { flow.isShowing }
        Ui.tap(flow.panel, "Retour")
        Ui.tap(flow.panel, "Retour au menu")
        assertFalse(flow.isShowing)
        letTimePass()
        assertFalse("the same request is not shown twice", flow.isShowing)
        other.release()
    }

    /**
     * The transfer is approved in the activity's own name from outside the app. The other device
     * then reconnects as controller on the same engine with the granted token. The activity
     * toasts, loses control, and its polling job ends; a null or inactive job both pass.
     */
    @Test fun D12_aControllerReplacedElsewhereStopsPollingAndWatches() {
        val activity = connected()
        val (other, otherId) = otherReceiver(NativeReceiverRole.SPECTATOR)
        val asked = runBlocking { SignalingClient().requestControlTransfer(target, otherId) }
        // Approved from elsewhere for this controller, then the other device takes the controls.
        val granted = runBlocking { SignalingClient().decideControlTransfer(target, activity.sessionId!!, asked.requestId, true) }
        otherReceiver(NativeReceiverRole.CONTROLLER, granted.transferToken, other)
        toast(activity, "Contrôle indisponible : tu continues à regarder.")
        assertFalse(activity.session!!.canControl)
        Ui.waitUntil(activity, "polling arrêté") { activity.controlPollingJob?.isActive != true }
        other.release()
    }

    /**
     * The host has friends_host on, and the PC is seeded at the agent's address. The activity
     * connects through connectTo on the account's PC, so the participants sheet gives the account
     * as its source.
     */
    @Test fun D13_seeTheParticipantsAndTheFriendsAccessesOfThisPc() {
        val cloudStandIn = CloudStandIn()
        cloudStandIn.seedAccount("ana@example.test", "s3cret", mapOf("friends_host" to true))
        val pcId = cloudStandIn.seedPc("ana@example.test", "Bureau", target.baseUrl().removePrefix("http://"))
        System.setProperty(API_BASE_PROPERTY, cloudStandIn.start())
        try {
            runBlocking {
                val host = CloudClient(RuntimeEnvironment.getApplication())
                host.login("ana@example.test", "s3cret")
                // 51 invites is one more than the sheet lists: 50 entries are shown along with the
                // notice that only the first 50 appear.
                repeat(51) { host.createFriendInvite(pcId, 3600, FriendPermissions(allowedTargets = listOf("steam")), "") }
            }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Ui.waitUntil(activity, "liste des PC") { activity.devices.size == 1 }
            activity.connectTo(activity.devices.single())
            Ui.waitUntil(activity, "session du PC du compte") { activity.session?.estConnectee() == true && activity.multiReceiverSupported }
            menu(activity)
            Ui.tap(activity, "Participants et accès")
            val sheet = activity.sessionParticipantsFlow.panel
            Ui.waitUntil(activity, "accès Friends lus") { Ui.texts(sheet).contains("Inviter · choisir une application") }
            val texts = Ui.texts(sheet)
            assertTrue(texts.toString(), texts.contains("Source : Mes PC · compte ana@example.test\nToi : contrôleur (clavier, souris, manette)"))
            assertEquals(50, texts.count { it.startsWith("Invitation non réclamée\nCode à transmettre\nsteam") })
            assertTrue(texts.contains("Les 50 premiers accès sont affichés. Le gestionnaire Friends conserve la liste complète."))
            // Inviting closes the participants sheet and opens friendsHost in its place.
            Ui.tap(sheet, "Inviter · choisir une application")
            assertFalse(activity.sessionParticipantsFlow.isShowing)
            assertTrue(activity.friendsHost.isShowing)
        } finally {
            cloudStandIn.stop()
            System.clearProperty(API_BASE_PROPERTY)
        }
    }

    /**
     * A direct connection gives "Connexion locale" as its source. The sheet says this role can
     * neither invite nor remove an access, and it offers no invite button.
     */
    @Test fun D13_aLocalConnectionCannotManageAccesses() {
        val activity = connected()
        menu(activity)
        Ui.tap(activity, "Participants et accès")
        val texts = Ui.texts(activity.sessionParticipantsFlow.panel)
        assertTrue(texts.toString(), texts.contains("Source : Connexion locale\nToi : contrôleur (clavier, souris, manette)"))
        assertTrue(texts.contains("Ce rôle ne permet pas d’inviter ni de retirer un accès depuis cette session."))
        assertFalse(texts.contains("Inviter · choisir une application"))
    }

    /**
     * From home, the PC's sheet reads the agent's running apps. Opening the desktop connects to
     * Bureau, closes the running-apps panel and takes the queued desktop launch.
     */
    @Test fun D5_fromHomeOpenTheDesktopOfAPc() {
        val cloudStandIn = CloudStandIn()
        cloudStandIn.seedAccount("ana@example.test", "s3cret")
        cloudStandIn.seedPc("ana@example.test", "Bureau", target.baseUrl().removePrefix("http://"))
        System.setProperty(API_BASE_PROPERTY, cloudStandIn.start())
        try {
            runBlocking { CloudClient(RuntimeEnvironment.getApplication()).login("ana@example.test", "s3cret") }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The bootstrapPanel must be GONE as well as the list loaded before the first tap.
            Ui.waitUntil(activity, "liste des PC") { activity.devices.size == 1 && activity.bootstrapPanel.visibility == View.GONE }
            Ui.tap(activity, "Mes PC")
            Ui.tap(activity, "Fiche du PC")
            Ui.waitForText(activity, "Applications en cours")
            Ui.tap(activity, "Applications en cours")
            Ui.waitForText(activity, "explorer.exe")
            Ui.tap(activity, "Ouvrir le bureau")
            Ui.waitUntil(activity, "bureau ouvert") { activity.session?.estConnectee() == true && activity.activeCloudDevice?.name == "Bureau" }
            assertEquals(View.GONE, activity.runningAppsPanel.visibility)
            assertFalse("the desktop launch was taken by the session", activity.personalLaunchQueue.isPending())
        } finally {
            cloudStandIn.stop()
            System.clearProperty(API_BASE_PROPERTY)
        }
    }
}
