/*
 * Runs MainActivity end to end under Robolectric against a CloudStandIn account with one PC and a
 * HelioStandIn agent, both started in up and stopped in down for each test. There are two ways in:
 * signedIn logs in through CloudClient before the activity exists and then picks the PC, and local
 * types an address on the local-access page. Tests tap labels with Ui and advance the main looper
 * clock where timers decide the outcome. They then check the activity's fields and the agent's
 * viewer count, which shows whether a session really reached the PC or was torn down.
 */
package cloud.miridex.lume

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import cloud.miridex.lume.standin.CloudStandIn
import cloud.miridex.lume.standin.HelioStandIn
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** A3, D1, D2, D7, D8, D10: start, cancel, leave and recover a stream, from MainActivity, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    /**
     * JUnit builds a new instance of the class for each test, so every test gets its own cloud and
     * agent servers.
     */
    private val cloudStandIn = CloudStandIn()
    private val agent = HelioStandIn()
    /**
     * host:port of the agent with no scheme, used both as the PC's seeded address and as typed
     * manual input.
     */
    private lateinit var agentAddress: String
    /**
     * Id returned by seedPc; D1 compares the relay ticket's deviceId with it, and A3 passes it to
     * relayToken to get the relay code.
     */
    private lateinit var pcId: String
    /**
     * A getter, so every read fetches the current Robolectric application again.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * The agent has to run before its address can be seeded into the PC, and API_BASE_PROPERTY is
     * set only once the cloud has started, before any test builds an activity or a CloudClient.
     */
    @Before fun up() {
        Ui.noticeAnswered()
        // Activities get a display (Activity.getDisplay, read by the session's device profile).
        System.setProperty("robolectric.createActivityContexts", "true")
        agentAddress = agent.start().removePrefix("http://")
        cloudStandIn.seedAccount("ana@example.test", "s3cret")
        pcId = cloudStandIn.seedPc("ana@example.test", "Bureau", agentAddress)
        System.setProperty(API_BASE_PROPERTY, cloudStandIn.start())
    }

    /**
     * Clearing the property keeps later tests from pointing at a cloud server that has already
     * stopped.
     */
    @After fun down() {
        cloudStandIn.stop()
        agent.stop()
        System.clearProperty(API_BASE_PROPERTY)
    }

    /**
     * Logging in before the activity is built means it starts signed in. It waits until the list
     * holds the one seeded PC, then taps "Mes PC" and "Choisir ce PC", so callers begin on that
     * PC's screen.
     */
    private fun signedIn(): MainActivity {
        runBlocking { CloudClient(app).login("ana@example.test", "s3cret") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.waitUntil(activity, "liste des PC") { activity.devices.size == 1 }
        Ui.tap(activity, "Mes PC")
        Ui.tap(activity, "Choisir ce PC")
        return activity
    }

    /**
     * All four must hold at once: a connected session, a non-null sessionId, and both the menu
     * pill and the renderer visible. If any one is missing, Ui.waitUntil keeps polling.
     */
    private fun streaming(activity: MainActivity) = Ui.waitUntil(activity, "flux affiché") {
        activity.session?.estConnectee() == true && activity.sessionId != null &&
            activity.menuPill.visibility == View.VISIBLE && activity.renderer.visibility == View.VISIBLE
    }

    /** The desktop of the account's PC, opened from the home screen, through the relay. */
    private fun openDesktop(): MainActivity = signedIn().also { Ui.tap(it, "Ouvrir le bureau") }

    /**
     * also(::streaming) hands back the activity only after the stream is up.
     */
    private fun desktop(): MainActivity = openDesktop().also(::streaming)

    /**
     * page is the button pressed last. Any page other than "Connexion directe" sits under
     * "Ancienne version de Helio", so that section is opened first. The input is set directly on
     * manualInput instead of being typed.
     */
    private fun local(page: String, input: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.tap(activity, "Accéder en local")
        if (page != "Connexion directe") Ui.tap(activity, "Ancienne version de Helio")
        activity.binding.manualInput.setText(input)
        Ui.tap(activity, page)
        return activity
    }

    /** The agent's open WebRTC sessions, as its status route tells them (one pipeline per distinct offer). */
    private fun agentViewers(): Int = runBlocking {
        // Sums connected_viewers over every pipeline entry, so 0 means the agent holds no open
        // session. The query always goes to the agent's direct address, even in tests that
        // connected through the relay.
        SignalingClient().fetchMatteoStatus(ConnectionTarget.parse(agentAddress)!!)
    }.getJSONObject("media_pipelines").getJSONArray("webrtc_pipeline_details").let { details ->
        (0 until details.length()).sumOf { details.getJSONObject(it).getInt("connected_viewers") }
    }

    private fun confirm(label: String) {
        // Callers name the button by its text, and it may be either the positive or the negative
        // one; first throws if neither carries the label. idleMainLooper then runs the work the
        // click posted.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val which = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).first { dialog.getButton(it).text == label }
        dialog.getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Moves the main looper clock forward by ms so delayed tasks such as retry and reconnect
     * timers fire. It then goes through Ui.waitUntil once with an always-true condition before the
     * caller asserts.
     */
    private fun clock(activity: MainActivity, ms: Long) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        Ui.waitUntil(activity, "tâches du looper") { true }
    }

    /**
     * No login: the typed address alone reaches the agent. The target must equal a parse of the
     * same string, and the agent must count exactly one viewer.
     */
    @Test fun A3_connectWithoutAnAccountByTheAddressOfThePc() {
        val activity = local("Connexion directe", agentAddress)
        streaming(activity)
        assertFalse(activity.cloud.isLoggedIn)
        assertEquals(ConnectionTarget.parse(agentAddress), activity.target)
        assertEquals(1, agentViewers())
    }

    /**
     * The relay code from relayToken(pcId) is typed instead of an address. The target must come
     * out as Relay, and the offer's codec must be h264.
     */
    @Test fun A3_theOldMethodReachesThePcByItsRelayCode() {
        val activity = local("Se connecter (ancienne méthode)", cloudStandIn.relayToken(pcId))
        streaming(activity)
        assertTrue(activity.target is ConnectionTarget.Relay)
        assertEquals("h264", activity.activeCompatibilityRequest?.streaming?.codec)
    }

    @Test fun A3_blankInputIsRefusedAndABadPortFallsBackTo9876() {
        val activity = local("Connexion directe", "  ")
        Ui.waitForText(activity, "Saisis l’adresse IP du PC (ex. 192.168.1.20:9876) ou un code relais.")
        assertNull(activity.session)
        activity.binding.manualInput.setText("127.0.0.1:")
        Ui.tap(activity, "Connexion directe")
        assertTrue(DiagLog.snapshot().last { it.contains("session: démarrage") }.contains("DirectIP(host=127.0.0.1, port=9876)"))
    }

    /**
     * From home, the launch shows "Préparation" and then streams through a RelayTicket whose
     * deviceId is the seeded pcId. The preparation view is GONE once the stream is up.
     */
    @Test fun D1_openTheDesktopOfAPcFromHome() {
        val activity = signedIn()
        Ui.tap(activity, "Ouvrir le bureau")
        Ui.waitForText(activity, "Préparation")
        streaming(activity)
        assertEquals(pcId, (activity.target as ConnectionTarget.RelayTicket).deviceId)
        assertEquals(View.GONE, activity.preparation.visibility)
        assertEquals(1, agentViewers())
        // The HUD button shows the stream's live measures: the agent's frames at their rate.
        Ui.tap(activity, "Stats")
        // Each poll moves the clock forward one second so the HUD refreshes. The regex needs a
        // non-zero rate, e.g. "1920x1080 · 30 fps" matches, while "1920x1080 · 0 fps" fails
        // because [1-9] cannot match 0.
        Ui.waitUntil(activity, "mesures du flux") {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            Regex("""1920x1080 · [1-9]\d* fps""").containsMatchIn(activity.hud.text)
        }
    }

    /**
     * A confirmed preference for the PC's GAME scope named steam is saved before the launch, which
     * is why the first offer can end with IMAGE.
     */
    @Test fun D1_anAppOfThePcOpensOnceConnected() {
        val activity = signedIn()
        // A profile saved earlier for Steam on this PC.
        activity.sessionPreferencesStore.saveConfirmed(
            AndroidSessionPreferenceScope(pcId, NativeSessionUsage.GAME, "steam"),
            AndroidSessionPreferences(QualityPreset.IMAGE, AndroidSessionControlMode.GAMEPAD, false),
        )
        Ui.tap(activity, "Bibliothèque de ce PC")
        Ui.waitForText(activity, "Steam")
        Ui.tap(activity, "Steam")
        Ui.tap(activity, "Ouvrir")
        streaming(activity)
        // Polls the agent's running apps until a title containing Steam appears, so the app was
        // actually opened after connecting.
        Ui.waitUntil(activity, "Steam ouvert sur le PC") {
            runBlocking { SignalingClient().fetchRunningApps(activity.target!!) }.any { it.displayTitle.contains("Steam") }
        }
        // The queued personal launch has been taken, so nothing is left pending.
        assertFalse(activity.personalLaunchQueue.isPending())
        // The session's first offer already carried Steam's profile.
        assertTrue(DiagLog.snapshot().last { "session: démarrage" in it }.endsWith("IMAGE)"))
        // Steam's choices end with its session.
        activity.menuPill.performClick()
        Ui.tap(activity, "Se déconnecter…")
        confirm("Se déconnecter")
        // Disconnecting clears the session's application identity.
        assertNull(activity.sessionApplicationIdentity)
    }

    /**
     * Goes home without disconnecting and chooses the second screen from the PC's sheet. The
     * sessionId must stay the same as before, and the personal shell must not be shown.
     */
    @Test fun D1_secondScreenOnTheStreamingPcOffersTheVirtualScreen() {
        val activity = desktop()
        val before = activity.sessionId
        Ui.tap(activity, "Menu")
        Ui.tap(activity, "Accueil sans déconnecter")
        Ui.tap(activity, "Accueil")
        Ui.tap(activity, "Fiche du PC")
        Ui.tap(activity, "Utiliser comme second écran")
        // The PC's virtual display driver is installed from the panel, which stays on Second écran.
        Ui.waitForText(activity, "Installer le pilote d’écran virtuel")
        Ui.tap(activity, "Installer le pilote d’écran virtuel")
        Ui.waitForText(activity, "Démarrer le second écran")
        assertTrue(Ui.texts(activity).containsAll(listOf("Démarrer le second écran", "PC · écran 1 + Lume · écran 2. Une extension du bureau, sans lancer de jeu ni demander de changer l’écran principal.")))
        assertEquals(before, activity.sessionId)
        assertFalse(activity.personalShell.isShown)
    }

    /**
     * The first signedIn leaves a remembered list behind. Stopping the cloud forces the second
     * activity to rely on that list, and opening the desktop from it must start no preparation, no
     * session and no queued launch.
     */
    @Test fun D1_aRememberedListOpensNothing() {
        signedIn()
        cloudStandIn.stop()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // singleOrNull is null unless exactly one PC is listed, and that one must be marked
        // inventoryCached.
        Ui.waitUntil(activity, "liste mémorisée") { activity.devices.singleOrNull()?.inventoryCached == true }
        Ui.tap(activity, "Ouvrir le bureau")
        Ui.waitForText(activity, "Liste mémorisée · états non actualisés. Aucun lancement ni réveil avant actualisation.")
        assertFalse(activity.preparationActive)
        assertNull(activity.session)
        assertFalse(activity.personalLaunchQueue.isPending())
    }

    /**
     * Cancels while the launch is being prepared, then lets 2 s of looper time pass. A delayed
     * start would have fired by then, so having no session, no preparation and no agent viewer
     * shows the cancel held.
     */
    @Test fun D2_cancelALaunchBeingPrepared() {
        val activity = signedIn()
        Ui.tap(activity, "Ouvrir le bureau")
        Ui.tap(activity, "Annuler le lancement")
        Ui.waitForText(activity, "Lancement annulé.")
        clock(activity, 2_000)
        assertNull(activity.session)
        assertFalse(activity.preparationActive)
        assertEquals(0, agentViewers())
    }

    /**
     * The agent is stopped before the tap, so preparation fails and offers "Retour à ma
     * sélection". Going back must clear both the session and the target.
     */
    @Test fun D2_afterAFailedPreparationBackToTheSelection() {
        val activity = signedIn()
        agent.stop()
        Ui.tap(activity, "Ouvrir le bureau")
        Ui.waitForText(activity, "Retour à ma sélection")
        Ui.tap(activity, "Retour à ma sélection")
        Ui.waitForText(activity, "Lancement annulé.")
        assertNull(activity.session)
        assertNull(activity.target)
    }

    /**
     * Leaving from the menu asks for confirmation first. Afterwards the pill is GONE and the agent
     * counts 0 viewers, so the close reached the PC.
     */
    @Test fun D7_leaveTheSessionFromTheMenu() {
        val activity = desktop()
        activity.menuPill.performClick()
        Ui.tap(activity, "Se déconnecter…")
        confirm("Se déconnecter")
        Ui.waitForText(activity, "Session terminée.")
        assertNull(activity.session)
        assertEquals(View.GONE, activity.menuPill.visibility)
        assertEquals(0, agentViewers())
    }

    /**
     * agent.drop ends the session on the agent's side, and the activity shows attempt 1 of 6.
     * After 3.6 s of looper time it streams again with a new sessionId, and the reconnect
     * presentation is no longer active.
     */
    @Test fun D8_reconnectAfterADropThenBackOnTheStream() {
        val activity = desktop()
        val first = activity.sessionId!!
        agent.drop(first)
        Ui.waitForText(activity, "Reconnexion en cours · tentative 1 sur 6")
        assertTrue(Ui.texts(activity).contains("Connexion interrompue"))
        clock(activity, 3_600)
        streaming(activity)
        assertNotEquals(first, activity.sessionId)
        assertFalse(activity.reconnectPresentation.active)
        assertFalse(Ui.texts(activity).contains("Connexion interrompue"))
    }

    /**
     * The agent drops the session and then stops, so every retry fails. "Réessayer" is absent
     * right after the drop and shows after 15.1 s, just past the 15 s mark. "Quitter cette
     * connexion" ends the session after confirmation.
     */
    @Test fun D8_retryComesAfter15SecondsAndQuitLeaves() {
        val activity = desktop()
        agent.drop(activity.sessionId!!)
        agent.stop()
        Ui.waitForText(activity, "Connexion interrompue")
        assertFalse(Ui.texts(activity).contains("Réessayer"))
        clock(activity, 15_100)
        Ui.waitForText(activity, "Réessayer")
        Ui.tap(activity, "Quitter cette connexion")
        confirm("Se déconnecter")
        Ui.waitForText(activity, "Session terminée.")
        assertNull(activity.session)
        assertFalse(activity.reconnectPresentation.active)
    }

    /**
     * The "lume" preferences ask for a software encoder, and labOffers = false makes the agent
     * refuse the offer. Choosing Auto for this launch only then connects, and the active request's
     * encoder reads auto.
     */
    @Test fun D10_refusedSettingsThenAutoOnceConnects() {
        app.getSharedPreferences("lume", Context.MODE_PRIVATE).edit().putString("lab_encoder", "software").commit()
        agent.labOffers = false
        val activity = openDesktop()
        Ui.waitUntil(activity, "offre refusée") { activity.compatibility.isShowing }
        // Read again on every call because the panel may change between taps; !! throws if no
        // panel is present.
        val panel = { activity.compatibility.panel!! }
        assertTrue(Ui.texts(panel()).contains("Adapter la connexion"))
        Ui.tap(panel(), "Essayer Auto pour ce lancement")
        Ui.tap(panel(), "Continuer avec cette demande")
        streaming(activity)
        assertEquals("auto", activity.activeCompatibilityRequest?.streaming?.encoder)
    }

    /**
     * Another WebRtcSession connects directly first and takes control. The activity is told the PC
     * is already controlled, joins without control, and its request shows up among the transfers
     * pending for the controller's session id.
     */
    @Test fun D10_aPcAlreadyControlledJoinsAsSpectatorAndAsksForControl() {
        val other = WebRtcSession(app, {}, {}, false, false, {}, {}, { emptyList() })
        val direct = ConnectionTarget.parse(agentAddress)!!
        val controller = runBlocking { other.connect(direct, SignalingClient(), DeviceProfile(1080, 2400, 2.75, 60, 8)) }
        val activity = openDesktop()
        Ui.waitUntil(activity, "PC déjà contrôlé") { activity.compatibility.isShowing }
        val panel = { activity.compatibility.panel!! }
        assertTrue(Ui.texts(panel()).contains("Ce PC est déjà contrôlé"))
        Ui.tap(panel(), "Rejoindre et demander le contrôle")
        streaming(activity)
        assertFalse(activity.session!!.canControl)
        Ui.waitUntil(activity, "demande de contrôle reçue par l'autre appareil") {
            runBlocking { SignalingClient().pendingControlTransfers(direct, controller) }.isNotEmpty()
        }
        other.close()
    }

    /**
     * The transfer is forced to direct and the offer is refused. Cancelling the request leaves no
     * session and no agent viewer, and the message says the saved settings are kept.
     */
    @Test fun D10_cancelTheRefusedRequestGoesBackToThePcs() {
        agent.labOffers = false
        app.getSharedPreferences("lume", Context.MODE_PRIVATE).edit().putString("lab_transport", "direct").commit()
        val activity = openDesktop()
        Ui.waitUntil(activity, "offre refusée") { activity.compatibility.isShowing }
        Ui.tap(activity.compatibility.panel!!, "Annuler cette demande")
        Ui.waitForText(activity, "Demande annulée. Tes réglages enregistrés sont conservés.")
        assertNull(activity.session)
        assertEquals(0, agentViewers())
    }
}
