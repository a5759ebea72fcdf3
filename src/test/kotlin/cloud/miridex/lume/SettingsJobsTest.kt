/*
 * Drives MainActivity under Robolectric against two local servers. The address returned by
 * CloudStandIn.start() is set as the API base before each test, and HelioStandIn serves the agent
 * that sessions connect to. Most tests start from connected(), then open a settings section, the
 * virtual-screen panel or the device preferences dialog, and tap through them. Each test then
 * checks the activity's own fields and also what the agent reports through pipelines(),
 * fetchMonitors or fetchAudioOutputs. onThePc posts straight to the agent to change its state
 * without going through the app. down() stops both servers and clears every system property that
 * up() set.
 */
package cloud.miridex.lume

import android.content.Context
import android.content.DialogInterface
import android.view.View
import cloud.miridex.lume.standin.CloudStandIn
import cloud.miridex.lume.standin.HelioStandIn
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * E1–E9 (session settings), G1–G2 (virtual screen), J1–J3 (device settings), from MainActivity against
 * the cloud and PC agent stand-ins; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own server; it
     * is started in up() and stopped in down().
     */
    private val cloudStandIn = CloudStandIn()
    /**
     * A var because connected() can swap in an agent built with other options, such as
     * missingRoutes or desktopExtend. down() stops whichever instance is current, so the
     * swapped-in one is the one stopped.
     */
    private var helio = HelioStandIn()
    private lateinit var agent: String
    /**
     * A getter, so every access re-reads the application's "lume" preferences; E7, E8 and the
     * unreadable-override test write or check keys in it directly.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("lume", Context.MODE_PRIVATE)

    @Before fun up() {
        // The activity's own display (frame rate in the offer profile) as on a device.
        System.setProperty("robolectric.createActivityContexts", "true")
        // This must run before any activity is built, because every test builds MainActivity after
        // up() and expects it to reach CloudStandIn's address.
        System.setProperty(API_BASE_PROPERTY, cloudStandIn.start())
    }

    @After fun down() {
        // The agent is stopped first, then the cloud server; the two properties are cleared so
        // that they do not carry over into the next test class run in the same JVM.
        helio.stop()
        cloudStandIn.stop()
        System.clearProperty(API_BASE_PROPERTY)
        System.clearProperty("robolectric.createActivityContexts")
    }

    /**
     * Returns only once the session reports estConnectee() and sessionPreferenceScope is set; the
     * tests that read sessionPreferenceScope!! rely on that second condition.
     */
    private fun connected(agentStandIn: HelioStandIn = helio): MainActivity {
        helio = agentStandIn
        agent = helio.start().removePrefix("http://")
        Ui.noticeAnswered()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The !! stops the test at this point if the agent string cannot be parsed into a target.
        activity.startSession(ConnectionTarget.parse(agent)!!, "Connexion…")
        Ui.waitUntil(activity, "session connectée") { activity.session?.estConnectee() == true && activity.sessionPreferenceScope != null }
        return activity
    }

    /** Opens the session menu, then a settings section tile, and waits for the PC's answer. */
    private fun settings(a: MainActivity, section: String) {
        a.menuPill.performClick()
        // Runs the work posted by the menu click so the section tiles exist before the tap.
        ShadowLooper.idleMainLooper()
        Ui.tap(a, section)
        Ui.waitForText(a, "Adapte la session sans quitter ton jeu.")
    }

    /** The agent's encoder pipelines, as its status reports them. */
    private fun pipelines(): List<JSONObject> {
        // The status is read again on every call, so it reflects the offer the app made most
        // recently; callers use single() or isEmpty() to also check how many pipelines there are.
        val details = JSONObject(URL("http://$agent/api/v1/status").readText())
            .getJSONObject("media_pipelines").getJSONArray("webrtc_pipeline_details")
        // JSONArray is not Iterable, so its indices are mapped to objects one by one.
        return (0 until details.length()).map { details.getJSONObject(it) }
    }

    /**
     * Acts on the most recent alert dialog, so it must be called right after the tap that opens
     * the dialog; idling the looper then runs the button's handler.
     */
    private fun dialogButton(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Covers both ways in: from the session menu straight to one section, where Retour closes the
     * settings panel, and through the launcher to the overview, where Retour from a section
     * returns to the overview.
     */
    @Test fun E1_settingsOpenOnASectionOrTheOverviewAndClose() {
        val a = connected()
        settings(a, "Qualité")
        assertTrue(Ui.texts(a).containsAll(listOf("Qualité de l'image", "Portée : ce PC · Jeu", "Fluidité")))
        Ui.tap(a, "Retour")
        assertEquals(View.GONE, a.reglages.visibility)
        assertEquals(View.VISIBLE, a.launcher.visibility)
        Ui.tap(a, "Jeux et applications")
        Ui.tap(a, "Réglages")
        Ui.waitForText(a, "Adapte la session sans quitter ton jeu.")
        // The overview has to show the label of every SettingsSection entry.
        assertTrue(Ui.texts(a).containsAll(SettingsSection.entries.map { it.label }))
        Ui.tap(a, "Son")
        assertTrue(Ui.texts(a).contains("Casque"))
        Ui.tap(a, "Retour")  // back to the overview it was opened on
        assertTrue(Ui.texts(a).contains("Diagnostic"))
    }

    /**
     * A new sessionId shows the quality change was applied by renegotiating the stream; the choice
     * is then stored under the current scope.
     */
    @Test fun E2_qualityChangeIsAcceptedThenKeptForThisPc() {
        val a = connected()
        val before = a.sessionId
        settings(a, "Qualité")
        Ui.tap(a, "Fluidité")
        Ui.waitForText(a, "Offre acceptée par Helio. Préférence mémorisée pour la portée choisie.")
        assertTrue(a.sessionId != before)
        assertEquals(QualityPreset.FLUIDITE, a.sessionPreferencesStore.load(a.sessionPreferenceScope!!, a.sessionPreferences).quality)
    }

    @Test fun E3_advancedCapsAreAppliedToTheStream() {
        val a = connected()
        settings(a, "Qualité")
        Ui.tap(a, "Qualité avancée")
        Ui.tap(a, "1280")
        Ui.tap(a, "30")
        Ui.tap(a, "Appliquer à cette session")
        Ui.waitForText(a, "Offre acceptée par Helio. La réception et la qualité restent à vérifier.")
        // The kbps cap stays null because only a width and a frame rate were tapped.
        assertEquals(AdvancedVideoMode(1280, 30, null), a.sessionAdvancedVideoMode)
        val pipeline = pipelines().single()
        // The caps must reach the agent's encoder, not just the app's state.
        assertEquals(1280 to 30, pipeline.getInt("max_width") to pipeline.getInt("target_fps"))
    }

    @Test fun E4_theStreamMovesToTheChosenMonitor() {
        val a = connected()
        settings(a, "Écran et orientation")
        Ui.tap(a, "Écran secondaire")
        Ui.waitForText(a, "Écran demandé : Écran secondaire")
        // The secondary-screen tile is expected to lead to ecranCourant 1, and the move counts as
        // finished only once basculeEnCours is false again.
        Ui.waitUntil(a, "flux sur l'écran 1") { a.ecranCourant == 1 && !a.basculeEnCours }
        Ui.waitForText(a, "Offre acceptée")
    }

    @Test fun E5_theChosenAudioOutputIsCapturedAndKept() {
        val a = connected()
        settings(a, "Son")
        Ui.tap(a, "Casque")
        // Tapping an output opens a confirmation dialog, which is accepted here.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        Ui.waitForText(a, "Source demandée dans l’offre acceptée : Casque. Préférence mémorisée")
        // The id is looked up by name in the list the app fetched, then compared with the agent's
        // active selection and with the stored preference.
        val casque = a.settingsAudioOutputs!!.single { it.name == "Casque" }.id
        assertEquals(casque, runBlocking { SignalingClient().fetchAudioOutputs(a.target!!) }.activeSelectionId)
        assertEquals(casque, a.sessionPreferencesStore.load(a.sessionPreferenceScope!!, a.sessionPreferences).audioOutputId)
    }

    @Test fun E6_anotherUsageAppliesItsOwnProfileToTheStream() {
        val a = connected()
        // A confirmed IMAGE profile is saved under the DESKTOP scope before the switch, so tapping
        // "Bureau" must load it instead of the game scope's profile.
        val desktop = a.sessionPreferenceScope!!.copy(usage = NativeSessionUsage.DESKTOP)
        a.sessionPreferencesStore.saveConfirmed(desktop, a.sessionPreferences.copy(quality = QualityPreset.IMAGE))
        val before = a.sessionId
        settings(a, "Qualité")
        Ui.tap(a, "Bureau")
        Ui.waitUntil(a, "flux relancé en Bureau") { a.sessionId != before && !a.basculeEnCours }
        assertEquals(desktop, a.sessionPreferenceScope)
        assertEquals(QualityPreset.IMAGE, a.qualite)
        // IMAGE is expected to give a target_fps of 30 on the agent; E9 and J1 check the same
        // figure.
        assertEquals(30, pipelines().single().getInt("target_fps"))
    }

    /**
     * These toggles change only local state; no new offer is awaited, and each label must flip to
     * its opposite.
     */
    @Test fun E7_localTogglesApplyAndTheirLabelsFollow() {
        val a = connected()
        settings(a, "Son")
        Ui.tap(a, "Couper le son")
        assertTrue(a.session!!.muet)
        assertTrue(Ui.texts(a).contains("Rétablir le son"))
        Ui.tap(a, "Retour")
        settings(a, "Écran et orientation")
        Ui.tap(a, "Remplir · rogner les bords")
        assertTrue(a.desktopTouch.imageFill)
        assertTrue(Ui.texts(a).contains("Ajuster · montrer toute l’image"))
        Ui.tap(a, "Animations : selon le système")
        assertTrue(Ui.texts(a).contains("Animations : réduites"))
        assertTrue(prefs.getBoolean("ui_reduce_motion", false))
        Ui.tap(a, "Orientation : ${AndroidOrientationMode.DEFAULT.label}")
        // The item is chosen by ordinal, which assumes the dialog lists the modes in
        // AndroidOrientationMode.entries order.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, AndroidOrientationMode.LANDSCAPE.ordinal, 0)
        ShadowLooper.idleMainLooper()
        assertEquals(AndroidOrientationMode.LANDSCAPE, a.orientationStore.load())
        assertEquals(AndroidOrientationMode.LANDSCAPE.requestedOrientation(true, false), a.requestedOrientation)
        Ui.tap(a, "Retour")
        settings(a, "Commandes")
        Ui.tap(a, "Retour haptique : ACTIVÉ")
        assertFalse(a.touchpad.haptique)
        assertTrue(Ui.texts(a).contains("Retour haptique : COUPÉ"))
    }

    @Test fun E8_streamingChoicesGoBackToAuto() {
        // Non-auto codec and jitter choices are seeded before connecting so that the reset has
        // something to undo; commit() writes them synchronously.
        prefs.edit().putString("lab_codec", "h264").putString("lab_audio_jitter", "game_6").commit()
        val a = connected()
        a.menuPill.performClick()
        Ui.tap(a, "Jeux et applications")
        Ui.tap(a, "Réglages")
        Ui.waitForText(a, "Adapte la session sans quitter ton jeu.")
        Ui.tap(a, "Diagnostic")
        Ui.tap(a, "Labo")
        Ui.tap(a, "Outils et réglages expérimentaux")
        Ui.tap(a, "Revenir aux choix de diffusion Auto")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // A default-constructed AndroidStreamPreferences equal to the one loaded means every
        // choice is back to its default.
        assertEquals(AndroidStreamPreferences(), AndroidStreamPreferences.load(prefs))
        // The session's codecPreference changes at once, while the toast says the change applies
        // on the next connection.
        assertEquals("auto", a.session!!.codecPreference)
        assertEquals("Appliqué à la prochaine connexion.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The agent is started with the route named in missingRoutes left out, and the Son section
     * must show the update message instead of the outputs.
     */
    @Test fun settingsOfAnOldAgentAskToUpdateHelioForAudio() {
        val a = connected(HelioStandIn(missingRoutes = setOf("audio/outputs")))
        settings(a, "Son")
        Ui.waitForText(a, "Mets Helio à jour pour choisir la sortie audio depuis cette app.")
        // The monitor entry being absent shows that only the audio section was rendered.
        assertTrue(Ui.texts(a).contains("Écran principal · principal").not())  // the audio section only
    }

    @Test fun whileTheStreamSwitchesOtherChangesAreRefused() {
        val a = connected()
        a.menuPill.performClick()
        Ui.tap(a, "Jeux et applications")
        Ui.tap(a, "Réglages")
        Ui.waitForText(a, "Adapte la session sans quitter ton jeu.")
        Ui.tap(a, "Qualité")
        // The quality change's offer is held back until this block ends, so each later action
        // happens while Fluidité is still pending: Image leaves pending unchanged, and both
        // refreshes are refused with a toast.
        synchronized(helio) {
            // The agent is busy: the new offer waits for it.
            Ui.tap(a, "Fluidité")
            Ui.waitForText(a, "Demande Fluidité en cours…")
            Ui.tap(a, "Image")
            assertEquals(QualityPreset.FLUIDITE, a.qualityChange.pending?.quality)
            Ui.tap(a, "Retour")
            Ui.tap(a, "Son")
            Ui.tap(a, "Actualiser les sorties et la réception")
            assertEquals("Attends le résultat du changement audio avant d’actualiser.", ShadowToast.getTextOfLatestToast())
            Ui.tap(a, "Retour")
            Ui.tap(a, "Écran et orientation")
            Ui.tap(a, "Actualiser les écrans")
            assertEquals("Changement de flux en cours. Réessaie dans un instant.", ShadowToast.getTextOfLatestToast())
        }
        // Once the block exits, the held offer completes and the pending change clears.
        Ui.waitUntil(a, "Fluidité acceptée") { a.qualityChange.pending == null }
        assertEquals(QualityPreset.FLUIDITE, a.qualite)
    }

    /**
     * Each mode breaks exactly one limit: width 1920 against sourceWidth 1280, fps 60 against
     * displayHz 30, and kbps 12000 on a relay path. validate returns a message in those cases and
     * null for 1280, 30 and 8000.
     */
    @Test fun advancedCapsBeyondTheSourceTheDisplayOrTheRelayAreRefused() {
        val limits = AdvancedVideoLimits(sourceWidth = 1280, displayHz = 30, relay = true)
        assertEquals("Largeur non disponible pour la source connue. Conserve Auto ou relis les écrans.",
            AdvancedVideoMode(maxWidth = 1920).validate(limits))
        assertEquals("Cadence non disponible pour cet appareil. Conserve Auto.", AdvancedVideoMode(fps = 60).validate(limits))
        assertEquals("Débit non disponible sur le chemin actuel.", AdvancedVideoMode(kbps = 12000).validate(limits))
        assertEquals(null, AdvancedVideoMode(1280, 30, 8000).validate(limits))
    }

    /**
     * The profile is saved, then reset; the reset asks for confirmation, and afterwards resolve no
     * longer reports an override for that scope.
     */
    @Test fun E9_aProfileIsSavedForNextSessionsThenResetToInherited() {
        val a = connected()
        settings(a, "Qualité")
        Ui.tap(a, "Profils et portée")
        Ui.waitForText(a, "Enregistrer pour les prochaines sessions")
        Ui.tap(a, "Image")
        Ui.tap(a, "Enregistrer pour les prochaines sessions")
        Ui.waitForText(a, "Profil enregistré pour les prochaines sessions.")
        val scope = a.sessionPreferenceScope!!
        assertEquals(QualityPreset.IMAGE, a.sessionPreferencesStore.load(scope, a.sessionPreferences).quality)
        Ui.tap(a, "Revenir à l’héritage…")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        Ui.waitForText(a, "Surcharge supprimée.")
        assertFalse(a.sessionPreferencesStore.resolve(scope, a.sessionPreferences).hasOverride)
    }

    /**
     * After disconnecting, the test waits until both the app and the agent show no session, then
     * reconnects on the same activity. The first offer must already carry IMAGE, which gives 30
     * fps.
     */
    @Test fun E9_theNextSessionsFirstOfferCarriesTheSavedProfile() {
        val a = connected()
        settings(a, "Qualité")
        Ui.tap(a, "Profils et portée")
        Ui.waitForText(a, "Enregistrer pour les prochaines sessions")
        Ui.tap(a, "Image")
        Ui.tap(a, "Enregistrer pour les prochaines sessions")
        Ui.waitForText(a, "Profil enregistré pour les prochaines sessions.")
        Ui.tap(a, "Retour")
        a.menuPill.performClick()
        Ui.tap(a, "Se déconnecter…")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        Ui.waitUntil(a, "session terminée") { a.session == null && pipelines().isEmpty() }
        a.startSession(ConnectionTarget.parse(agent)!!, "Connexion…")
        Ui.waitUntil(a, "session connectée") { a.session?.estConnectee() == true && pipelines().isNotEmpty() }
        assertEquals(30, pipelines().single().getInt("target_fps"))
    }

    @Test fun anUnreadableProfileOverrideIsFlaggedAndKept() {
        val a = connected()
        // The storage key is built the same way the test expects the store to build it, so the
        // malformed value sits where the store reads the override for this scope.
        val key = "session_profile_v1_" + a.sessionPreferenceScope!!.storageId
        prefs.edit().putString(key, "{illisible").commit()
        settings(a, "Qualité")
        Ui.tap(a, "Profils et portée")
        Ui.waitForText(a, "Une ancienne surcharge est illisible. Elle est conservée")
        // Opening the profile screen must flag the value without overwriting or removing it.
        assertEquals("{illisible", prefs.getString(key, null))
    }

    /** A request made on the PC itself (its administrator), not through the app. */
    private fun onThePc(path: String, body: String = "{}"): JSONObject {
        // The connection is used in order: request method and output set, the body written, then
        // responseCode read.
        val http = URL("http://$agent/api/v1/$path").openConnection() as java.net.HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.outputStream.use { it.write(body.toByteArray()) }
        // Error codes are read from errorStream, because HttpURLConnection's inputStream throws
        // for them; an error reply is therefore parsed as JSON too.
        return JSONObject((if (http.responseCode < 400) http.inputStream else http.errorStream).bufferedReader().readText())
    }

    private fun virtualPanel(a: MainActivity) {
        a.menuPill.performClick()
        Ui.tap(a, "Jeux et applications")
        Ui.tap(a, "Écran virtuel")
        // The panel counts as open once virtualPanel is visible.
        Ui.waitUntil(a, "panneau d'écran virtuel") { a.virtualPanel.visibility == View.VISIBLE }
    }

    @Test fun G1_aVirtualScreenIsCreatedAndTheStreamMovesToIt() {
        val a = connected()
        // The driver is installed on the PC first, so the panel goes straight to the start
        // buttons.
        onThePc("display/virtual/install")
        virtualPanel(a)
        Ui.tap(a, "Démarrer le mode Jeu")
        Ui.waitUntil(a, "flux sur l'écran virtuel") { a.ecranCourant == 2 && !a.basculeEnCours }
        assertTrue(a.ecranVirtuelActif)
        // The GAME usage in effect before the virtual screen is recorded; G2 checks that it is
        // cleared on return.
        assertEquals(NativeSessionUsage.GAME, a.usageBeforeVirtual)
        val monitors = runBlocking { SignalingClient().fetchMonitors(a.target!!) }
        // The agent must report output 2 as a VIRTUAL_LUME display.
        assertEquals(MonitorDisplayKind.VIRTUAL_LUME, monitors.outputs.single { it.index == 2 }.displayKind)
    }

    @Test fun G1_theDriverIsInstalledFromThePanelThenASecondScreenStarts() {
        val a = connected()
        virtualPanel(a)
        // With no driver installed, the panel offers the install first.
        assertTrue(Ui.texts(a).contains("Installe le pilote d’écran virtuel Helio."))
        Ui.tap(a, "Installer le pilote d’écran virtuel")
        Ui.waitForText(a, "Démarrer le mode Jeu")
        assertTrue(ShadowToast.showedToast("Pilote d’écran virtuel installé."))
        Ui.tap(a, "Second écran")
        Ui.tap(a, "Démarrer le second écran")
        Ui.waitUntil(a, "flux sur le second écran") { a.ecranCourant == 2 && !a.basculeEnCours }
        assertEquals(NativeSessionUsage.SECOND_SCREEN, a.sessionUsage)
    }

    /**
     * After "Rendre mon bureau" the app must leave screen 2 and end virtual mode, and the agent
     * must list two outputs again.
     */
    @Test fun G2_theDesktopIsGivenBackAndVerified() {
        val a = connected()
        onThePc("display/virtual/install")
        virtualPanel(a)
        Ui.tap(a, "Démarrer le mode Jeu")
        Ui.waitUntil(a, "flux sur l'écran virtuel") { a.ecranCourant == 2 && !a.basculeEnCours }
        virtualPanel(a)
        Ui.tap(a, "Rendre mon bureau")
        Ui.waitUntil(a, "bureau rendu") { !a.ecranVirtuelActif && !a.basculeEnCours && a.ecranCourant != 2 }
        assertEquals(null, a.usageBeforeVirtual)
        assertEquals(2, runBlocking { SignalingClient().fetchMonitors(a.target!!) }.outputs.size)
    }

    @Test fun aSecondVirtualScreenOrAForbiddenSecondScreenIsNotCreated() {
        // desktopExtend = false: the second-screen tab shows as disabled, and the panel stays on
        // the game start button.
        val a = connected(HelioStandIn(desktopExtend = false))
        onThePc("display/virtual/install")
        virtualPanel(a)
        assertTrue(Ui.texts(a).contains("Second écran : désactivé sur ce PC."))
        Ui.tap(a, "Second écran")
        assertTrue(Ui.texts(a).contains("Démarrer le mode Jeu"))
        // A virtual screen is started on the PC itself, so the app's own start request finds one
        // already active and must not mark ecranVirtuelActif.
        onThePc("display/virtual/start", """{"mode":"game_solo","width":1280,"height":720,"refresh_hz":60}""")
        Ui.tap(a, "Démarrer le mode Jeu")
        Ui.waitForText(a, "Un écran virtuel est déjà actif. Vérifie son état avant de créer un autre écran.")
        assertFalse(a.ecranVirtuelActif)
    }

    /** Signed in, the home shown, then "Mon compte" · "Réglages": the preferences dialog's view. */
    private fun devicePreferences(pc: String = "127.0.0.1:9"): Pair<MainActivity, View> {
        cloudStandIn.seedAccount("ana@example.test", "s3cret")
        cloudStandIn.seedPc("ana@example.test", "Bureau", pc)
        runBlocking { CloudClient(RuntimeEnvironment.getApplication()).login("ana@example.test", "s3cret") }
        Ui.noticeAnswered()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.waitUntil(a, "liste des PC") { a.devices.size == 1 }
        Ui.tap(a, "Mon compte")
        Ui.tap(a, "Réglages")
        return a to ShadowDialog.getLatestDialog().window!!.decorView
    }

    /** Checks the changes, confirms them and waits until the device has kept them. */
    private fun save(a: MainActivity, dialog: View) {
        Ui.tap(dialog, "Vérifier les changements")
        Ui.tap(dialog, "Confirmer l’enregistrement")
        // Confirmation is read from the dialog's own texts, not from the activity.
        Ui.waitUntil(a, "enregistrement") { Ui.texts(dialog).contains("Enregistrement confirmé.") }
    }

    @Test fun J1_aUsagesDefaultsStartItsNextSessionMutedAtTheirQuality() {
        // The agent is started here without connected(), so no session exists until the desktop is
        // opened from home.
        agent = helio.start().removePrefix("http://")
        val (a, dialog) = devicePreferences(agent)
        Ui.tap(dialog, "Qualité par défaut")
        Ui.waitUntil(a, "valeurs lues") { Ui.texts(dialog).contains("Image") }
        Ui.tap(dialog, "Usage · Jeu · changer")
        Ui.tap(dialog, "Bureau")
        Ui.waitUntil(a, "valeurs du Bureau lues") { Ui.texts(dialog).containsAll(listOf("Cet appareil · Bureau", "Image")) }
        Ui.tap(dialog, "Image")
        save(a, dialog)
        Ui.tap(dialog, "Retour aux préférences")
        Ui.tap(dialog, "Son au démarrage")
        Ui.tap(dialog, "Démarrer en silence")
        save(a, dialog)
        Ui.tap(dialog, "Retour aux préférences")
        Ui.tap(dialog, "Retour")
        // The desktop opened from home streams as Bureau: its defaults are in the first offer.
        Ui.tap(a, "Mes PC")
        Ui.tap(a, "Choisir ce PC")
        Ui.tap(a, "Ouvrir le bureau")
        // The session is opened as Bureau, so both saved defaults, IMAGE and silent start, must be
        // present from its first offer.
        Ui.waitUntil(a, "bureau ouvert") { a.session?.estConnectee() == true && pipelines().isNotEmpty() }
        assertEquals(30, pipelines().single().getInt("target_fps"))
        assertTrue(a.session!!.muet)
    }

    @Test fun J2_lumesLookIsAppliedAndSurvivesARestart() {
        val (a, dialog) = devicePreferences()
        Ui.tap(dialog, "Affichage de Lume")
        Ui.waitUntil(a, "valeurs lues") { Ui.texts(dialog).contains("Retour tactile · actif") }
        Ui.tap(dialog, "Orientation · ${AndroidOrientationMode.LANDSCAPE.label}")
        Ui.tap(dialog, "Retour tactile · actif")
        save(a, dialog)
        assertEquals(AndroidOrientationMode.LANDSCAPE, a.orientationMode)
        assertFalse(a.touchpad.haptique)
        // A freshly built activity must read the saved orientation and haptic choice back from
        // storage.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(AndroidOrientationMode.LANDSCAPE, restarted.orientationMode)
        assertEquals(AndroidOrientationMode.LANDSCAPE.requestedOrientation(false, false), restarted.requestedOrientation)
        assertFalse(restarted.touchpad.haptique)
    }

    @Test fun J3_automaticLogSendingIsChosenAndReadBack() {
        val (a, dialog) = devicePreferences()
        Ui.tap(dialog, "Diagnostics et confidentialité")
        Ui.waitUntil(a, "choix lu") { Ui.texts(dialog).contains("Choix : envoi automatique autorisé.") }
        Ui.tap(dialog, "Couper l’envoi automatique")
        // Checking first shows a summary of the change before anything is confirmed.
        Ui.tap(dialog, "Vérifier les changements")
        assertTrue(Ui.texts(dialog).contains("Envoi automatique coupé."))
        Ui.tap(dialog, "Confirmer l’enregistrement")
        Ui.waitUntil(a, "enregistrement") { Ui.texts(dialog).contains("Enregistrement confirmé.") }
        assertFalse(DiagConsentement.actif(a))
        Ui.tap(dialog, "Relire le consentement")
        Ui.waitUntil(a, "choix relu") { Ui.texts(dialog).contains("Choix : envoi automatique coupé.") }
    }

    @Test fun J3_theNoticeIsShownOnceAtTheStartThenTheAppGoesOn() {
        // Ui.noticeAnswered() is not called here, unlike in connected() and devicePreferences(),
        // so the notice dialog appears at start.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val notice = ShadowDialog.getLatestDialog()
        assertTrue(Ui.texts(notice.window!!.decorView).containsAll(listOf(DiagConsentement.TITRE, DiagConsentement.BOUTON)))
        assertFalse(Ui.texts(a).contains("Bienvenue"))
        Ui.tap(notice.window!!.decorView, DiagConsentement.COUPER)
        Ui.waitForText(a, "Bienvenue")
        assertFalse(DiagConsentement.actif(a))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The second build shows no new dialog: the latest dialog is still the first notice.
        assertSame(notice, ShadowDialog.getLatestDialog())
    }

    @Test fun aDirtyDraftAsksBeforeLeavingAndAPointerSpeedOutOfRangeIsRefused() {
        val (a, dialog) = devicePreferences()
        Ui.tap(dialog, "Commandes par défaut")
        Ui.waitUntil(a, "valeurs lues") { Ui.texts(dialog).contains("Pointeur · ×2.0") }
        // Tapping the pointer speed changes the draft, so leaving the screen asks first.
        Ui.tap(dialog, "Pointeur · ×2.0")
        Ui.tap(dialog, "Retour aux préférences")
        assertTrue(Ui.texts(dialog).any { it.startsWith("Quitter ce brouillon ?") })
        Ui.tap(dialog, "Conserver le brouillon")
        assertTrue(Ui.texts(dialog).contains("Vérifier les changements"))
        // 2.5 is refused by the store itself with IllegalArgumentException, separately from the
        // dialog.
        val tooFast = DeviceDefaults(a.sessionPreferences.copy(pointerSpeed = 2.5f))
        assertThrows(IllegalArgumentException::class.java) { a.deviceDefaultsStore.save(NativeSessionUsage.DESKTOP, tooFast) }
    }

    @Test fun aMonitorGoneSinceTheListIsNotStreamed() {
        val a = connected()
        onThePc("display/virtual/install")
        // The virtual screen exists while the monitor list is read, then is stopped on the PC
        // before its tile is tapped.
        onThePc("display/virtual/start", """{"mode":"game_solo","width":1280,"height":720,"refresh_hz":60}""")
        settings(a, "Écran et orientation")
        onThePc("display/virtual/stop")
        val before = a.sessionId
        Ui.tap(a, "Écran virtuel Lume")
        Ui.waitForText(a, "Écran absent, modifié ou liste indisponible. Aucun changement de flux demandé")
        // The sessionId is unchanged, so no new offer was sent for the monitor that no longer
        // exists.
        assertEquals(before, a.sessionId)
    }
}
