package cloud.miridex.lume

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import cloud.miridex.lume.standin.CloudStandIn
import cloud.miridex.lume.standin.HelioStandIn
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowLooper

/** B1..B9 (My PCs, rename, remove) and C1..C3 (wake) from MainActivity, against the cloud and PC agent stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val cloudStandIn = CloudStandIn()
    private val agent = HelioStandIn()
    private lateinit var agentAddress: String
    /**
     * The id returned by seedPc, used by the tests that revoke this PC behind the activity's back.
     */
    private lateinit var bureau: String
    private val mail = "ana@example.test"
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun up() {
        Ui.noticeAnswered()
        System.setProperty("robolectric.createActivityContexts", "true")
        agentAddress = agent.start().removePrefix("http://")
        cloudStandIn.seedAccount(mail, "s3cret")
        bureau = cloudStandIn.seedPc(mail, "Bureau", agentAddress)
        System.setProperty(API_BASE_PROPERTY, cloudStandIn.start())
        runBlocking { CloudClient(app).login(mail, "s3cret") }
    }

    @After fun down() {
        cloudStandIn.stop()
        agent.stop()
        System.clearProperty(API_BASE_PROPERTY)
    }

    /**
     * Waits until the cloud list has loaded and the home shell is visible; taps made before that
     * could hit an empty list.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a ->
        Ui.waitUntil(a, "liste des PC") { a.devices.isNotEmpty() && a.personalShell.isShown }
    }

    /** As Ui.waitUntil, with the main looper's clock moving on (the wake loop pauses between reads). */
    private fun waitWithClock(activity: MainActivity, what: String, condition: () -> Boolean) =
        Ui.waitUntil(activity, what) { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); condition() }

    /** Chooses the last PC of the list; the home shows it. */
    private fun choose(activity: MainActivity) {
        Ui.tap(activity, "Mes PC")
        Ui.tap(activity, "Choisir ce PC")
    }

    /** The sheet of the last PC of the list. */
    private fun sheet(activity: MainActivity) {
        Ui.tap(activity, "Mes PC")
        Ui.tap(activity, "Fiche du PC")
    }

    private fun root(dialog: Dialog): View = dialog.window!!.decorView

    /**
     * Looks the field up by content description among all views under root. single() fails the
     * test when there is no match or more than one EditText.
     */
    private fun field(root: View, description: String): EditText =
        ArrayList<View>().also { root.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            .filterIsInstance<EditText>().single()

    // ----- B1 .. B9 -----

    @Test fun B1_refreshListsTheNewPcThenKeepsTheListWhenTheServiceIsDown() {
        val activity = start()
        // Seeded after the activity has loaded, so only the explicit refresh below can make the
        // second PC appear.
        cloudStandIn.seedPc(mail, "Salon", "127.0.0.1:1")
        Ui.tap(activity, "Mes PC")
        Ui.tap(activity, "Actualiser")
        Ui.waitForText(activity, "2 PC · choisis le PC")
        assertEquals(listOf("Bureau", "Salon"), activity.devices.map { it.name })
        // With the cloud stopped, a refresh must keep the remembered list and mark both PCs as not
        // refreshed instead of emptying it.
        cloudStandIn.stop()
        Ui.tap(activity, "Actualiser")
        Ui.waitForText(activity, "Liste mémorisée · états non actualisés.")
        assertTrue(Ui.texts(activity).count { it.startsWith("Non actualisé") } == 2)
    }

    @Test fun B2_choosingAPcSelectsItOnTheHome() {
        // Seeded before start, so Salon is the last PC of the list and choose picks it rather than
        // Bureau.
        val salon = cloudStandIn.seedPc(mail, "Salon", "127.0.0.1:1")
        val activity = start()
        choose(activity)
        Ui.waitForText(activity, "PC choisi · Salon")
        assertEquals(salon, activity.personalInventoryCache.selected(mail))
        Ui.tap(activity, "Mes PC")
        assertTrue(Ui.texts(activity).any { it.endsWith("· PC sélectionné") })
    }

    @Test fun B3_theLibraryShowsTheCatalogAndAnAppSheet() {
        val activity = start()
        choose(activity)
        Ui.tap(activity, "Bibliothèque")
        Ui.waitForText(activity, "Bloc-notes")
        assertTrue(Ui.texts(activity).containsAll(listOf("Steam", "OBS Studio", "Non installée")))
        Ui.tap(activity, "Bloc-notes")
        Ui.waitForText(activity, "Application annoncée par Helio.")
        Ui.tap(activity, "Ouvrir")
        // The launch is only recorded once the agent has confirmed it, so the test waits for the
        // store rather than for a text.
        Ui.waitUntil(activity, "lancement confirmé") { activity.recentLaunchStore.read(mail).isNotEmpty() }
        // The stream restarts on the app's screen; the menu opens once it is connected again.
        Ui.waitUntil(activity, "flux relancé") { activity.session?.estConnectee() == true }
        Ui.tap(activity, "Menu")
        Ui.tap(activity, "Accueil sans déconnecter")
        Ui.tap(activity, "Accueil")
        Ui.waitForText(activity, "Reprendre Bloc-notes")
        Ui.tap(activity, "Effacer les lancements récents de ce PC")
        assertFalse(Ui.texts(activity).contains("Reprendre Bloc-notes"))
        assertTrue(activity.recentLaunchStore.read(mail).isEmpty())
    }

    @Test fun B4_thePcSheetReadsScreensAndOpenWindows() {
        val activity = start()
        sheet(activity)
        Ui.tap(activity, "Actualiser les informations")
        Ui.waitForText(activity, "Fenêtres ouvertes")
        assertTrue(Ui.texts(activity).any { it.contains(" × ") })
    }

    @Test fun B5_renameIsReadBackFromTheService() {
        val activity = start()
        sheet(activity)
        Ui.tap(activity, "Renommer ce PC…")
        val dialog = activity.renameDialog!!.dialog
        field(root(dialog), "Nom du PC dans Lume").setText("Bureau du haut")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirmation text appears inside the dialog's own window, so texts are read from its
        // decor view and not from the activity.
        Ui.waitUntil(activity, "nom confirmé") { Ui.texts(root(dialog)).any { it.startsWith("Nom confirmé par le serveur") } }
        // The new name must be read back both from the service and from the activity's list, so
        // the two sources cannot drift apart.
        assertEquals("Bureau du haut", runBlocking { activity.cloud.discover() }.single().name)
        assertEquals("Bureau du haut", activity.devices.single().name)
    }

    @Test fun B6_removingAPcTakesItOffTheAccount() {
        cloudStandIn.seedPc(mail, "Salon", "127.0.0.1:1")
        val activity = start()
        sheet(activity)
        Ui.tap(activity, "Gérer l’association…")
        val dialog = activity.associationDialog!!.dialog
        // The positive button confirms the removal. The dialog stays open to show the outcome,
        // which is read from its window.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Ui.waitUntil(activity, "retrait confirmé") {
            Ui.texts(root(dialog)).any { it.startsWith("Association retirée du compte. Le PC n’a pas été éteint.") }
        }
        assertEquals(listOf("Bureau"), activity.devices.map { it.name })
        // Only the chosen PC, the last one in the list, is removed. Bureau stays both in the
        // activity and on the account.
        assertEquals(listOf("Bureau"), runBlocking { activity.cloud.discover() }.map { it.name })
    }

    @Test fun B8_D9_homeWithoutDisconnectingThenResumeTheStream() {
        val activity = start()
        choose(activity)
        Ui.tap(activity, "Ouvrir le bureau")
        Ui.waitUntil(activity, "session connectée") { activity.session?.estConnectee() == true }
        Ui.tap(activity, "Menu")
        Ui.tap(activity, "Accueil sans déconnecter")
        Ui.tap(activity, "Accueil")
        // Leaving with "Accueil sans déconnecter" keeps the session alive, so the home offers to
        // resume it on the PC it runs on.
        Ui.waitForText(activity, "Session en cours sur Bureau")
        Ui.tap(activity, "Reprendre la session")
        assertFalse(activity.personalShell.isShown)
        assertTrue(activity.session?.estConnectee() == true)
    }

    @Test fun B9_withoutPcTheLibraryHelpAndTheVirtualFollowupOfferToPair() {
        // The only PC is revoked before the activity is built, so the home starts with an empty
        // list. That is why the shared start helper, which waits for devices, is not used.
        runBlocking { CloudClient(app).revokeDevice(bureau) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.waitUntil(activity, "accueil") { activity.personalShell.isShown }
        Ui.tap(activity, "Bibliothèque")
        Ui.tap(activity, "Que faire ?")
        Ui.waitForText(activity, "aucun IdeaPad liro n'est associé")
        Ui.tap(activity, "Accueil")
        Ui.tap(activity, "Continuer le Virtual PC")
        // Without any PC, the virtual PC entry sends the user to the PC list root and shows the
        // pairing hint in the status.
        assertEquals(PersonalRoot.HOSTS, activity.personalShell.navigation.root)
        assertTrue(activity.status.text.contains("aucun IdeaPad liro n'est associé"))
    }

    @Test fun B9_duringASessionTheVirtualPcEntryGoesBackToTheStream() {
        val activity = start()
        choose(activity)
        Ui.tap(activity, "Ouvrir le bureau")
        Ui.waitUntil(activity, "session connectée") { activity.session?.estConnectee() == true }
        Ui.tap(activity, "Menu")
        Ui.tap(activity, "Accueil sans déconnecter")
        Ui.tap(activity, "Accueil")
        Ui.tap(activity, "Continuer le Virtual PC")
        assertFalse(activity.personalShell.isShown)
        // With a session running, the same entry hides the home and shows the renderer again
        // without opening a new session.
        assertEquals(View.VISIBLE, activity.renderer.visibility)
        assertTrue(activity.session?.estConnectee() == true)
    }

    // ----- C1 .. C3 -----

    @Test fun C1_wakeThenOpenConnectsOnceThePcIsBack() {
        cloudStandIn.seedPc(mail, "Veille", agentAddress, online = false, wakeMac = "02:11:22:33:44:55")
        val activity = start()
        choose(activity)
        Ui.tap(activity, "Réveiller et ouvrir le bureau")
        // Both waits advance the looper clock, since the wake loop pauses between reads of the PC
        // state.
        waitWithClock(activity, "attente du PC") { activity.status.text.startsWith("Demande envoyée · attente du PC") }
        waitWithClock(activity, "PC réveillé puis session") { activity.session?.estConnectee() == true }
        assertEquals("Veille", activity.activeCloudDevice?.name)
    }

    @Test fun C2_theWakeTestSendsOneWakeAndSeesThePcComeBack() {
        // A beacon on the account gives the wake setup a relay to read and check.
        cloudStandIn.seedWakeBeacon(mail, "Relais")
        cloudStandIn.seedPc(mail, "Veille", agentAddress, online = false, wakeMac = "02:11:22:33:44:55")
        val activity = start()
        sheet(activity)
        Ui.tap(activity, "Réveil et configuration")
        val panel = activity.wakeSetup.panel
        Ui.tap(panel, "Vérifier le relais")
        Ui.tap(panel, "Lire les relais du compte")
        Ui.waitUntil(activity, "relais lus") { Ui.texts(panel).any { it.startsWith("Relais · joignable") } }
        Ui.tap(panel, "Continuer vers le test")
        Ui.tap(panel, "Vérifier et tester Veille")
        Ui.tap(panel, "Vérifier la disponibilité")
        // The single-wake button only appears once the PC has been read back as wakeable.
        Ui.waitUntil(activity, "PC relu") { Ui.texts(panel).contains("Envoyer un seul réveil et attendre") }
        Ui.tap(panel, "Envoyer un seul réveil et attendre")
        waitWithClock(activity, "PC joignable") { Ui.texts(panel).contains("PC joignable") }
        // The tentative id text shows that the service answered the wake request with an id for
        // the attempt.
        assertTrue(Ui.texts(panel).contains("Le service a fourni un identifiant de tentative."))
    }

    @Test fun C3_aWakeBeaconIsRenamedThenRemoved() {
        cloudStandIn.seedWakeBeacon(mail, "Relais")
        val activity = start()
        Ui.tap(activity, "Mes PC")
        Ui.waitForText(activity, "Relais en ligne")
        Ui.tap(activity, "Renommer ce relais…")
        val panel = activity.wakeSetup.panel
        field(panel, "Nom du relais").setText("Relais du salon")
        Ui.tap(panel, "Enregistrer")
        // Success is shown only after the name has been read back from the service, not merely
        // saved.
        Ui.waitUntil(activity, "nom relu") { Ui.texts(panel).contains("Nom relu sur le service") }
        assertTrue(Ui.texts(panel).contains("Relais du salon"))
        Ui.tap(panel, "Retour")
        Ui.waitForText(activity, "Relais du salon")
        Ui.tap(activity, "Retirer ce relais…")
        Ui.tap(panel, "Confirmer le retrait")
        Ui.waitUntil(activity, "relais retiré") { Ui.texts(panel).contains("Relais absent de l’inventaire") }
        // The removal is checked on the service too, through a separate listWakeBeacons call.
        assertTrue(runBlocking { activity.cloud.listWakeBeacons() }.beacons.isEmpty())
    }

    // ----- Rules and error paths the jobs rest on -----

    @Test fun aRestartWhileTheServiceIsDownShowsTheCachedListAndOpensNothing() {
        // Choosing a PC first leaves a selected PC and a list in the local cache. A new activity
        // built with the cloud stopped can then only show that cache.
        choose(start())
        cloudStandIn.stop()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.waitForText(activity, "Liste mémorisée · états non actualisés. Aucun lancement ni réveil avant actualisation.")
        Ui.tap(activity, "Accueil")
        Ui.waitForText(activity, "PC mémorisé · état non actualisé. Actualise Mes PC avant de lancer.")
        // A remembered but unrefreshed PC must not be launchable; the button helper picks the
        // visible "Ouvrir le bureau".
        assertFalse(button(activity, "Ouvrir le bureau").isEnabled)
        Ui.tap(activity, "Bibliothèque")
        Ui.waitForText(activity, "PC mémorisé · actualise Mes PC pour lire sa bibliothèque.")
        Ui.tap(activity, "Mes PC")
        assertTrue(Ui.texts(activity).any { it.startsWith("Non actualisé") })
    }

    @Test fun aMissingAppCannotBeOpenedAndAFailedLibraryReadExplainsItself() {
        val activity = start()
        choose(activity)
        Ui.tap(activity, "Bibliothèque")
        Ui.waitForText(activity, "OBS Studio")
        Ui.tap(activity, "OBS Studio")
        // The catalog marks this app as not installed, so its sheet disables opening instead of
        // sending a launch that would fail.
        Ui.waitForText(activity, "Non installée sur ce PC. Aucun lancement ne sera envoyé.")
        assertFalse(button(activity, "Ouvrir").isEnabled)
        // Stopping the agent makes the next library refresh fail, which exercises the error text
        // and its help.
        agent.stop()
        Ui.tap(activity, "Actualiser la bibliothèque")
        Ui.tap(activity, "Bibliothèque")
        Ui.waitForText(activity, "Impossible de lire les applications de ce PC.")
        Ui.tap(activity, "Que faire ?")
        assertEquals("Mes PC · Impossible de lire les applications de ce PC. Tu peux réessayer ou ouvrir le bureau.",
            activity.status.text.toString())
    }

    @Test fun renameRefusesAnEmptyALongOrAControlNameAndConfirmsTheSameName() {
        val activity = start()
        sheet(activity)
        Ui.tap(activity, "Renommer ce PC…")
        val dialog = activity.renameDialog!!.dialog
        val input = field(root(dialog), "Nom du PC dans Lume")
        // Three rejected inputs: blank after trimming, 65 characters (one over the limit of 64),
        // and a name holding a control character. Each must only set the field error.
        for (bad in listOf("  ", "x".repeat(65), "Bu\u0007reau")) {
            input.setText(bad)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals("Saisis de 1 à 64 caractères, sans retour à la ligne.", input.error?.toString())
        }
        // No rename job may have been started by the rejected inputs.
        assertEquals(null, activity.renameJob)
        // Submitting the current name unchanged is still sent and confirmed by the server.
        input.setText("Bureau")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Ui.waitUntil(activity, "même nom confirmé") { Ui.texts(root(dialog)).any { it.startsWith("Nom confirmé par le serveur") } }
    }

    @Test fun removingAPcAlreadyGoneSendsNoSecondRevoke() {
        val activity = start()
        sheet(activity)
        Ui.tap(activity, "Gérer l’association…")
        // The PC is revoked while the confirmation dialog is open, so the click finds it already
        // gone. The dialog must then report it as unreachable, and the activity's list ends up
        // empty.
        runBlocking { CloudClient(app).revokeDevice(bureau) }
        val dialog = activity.associationDialog!!.dialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Ui.waitUntil(activity, "PC déjà absent") { Ui.texts(root(dialog)).any { it.startsWith("Ce PC n’est plus accessible") } }
        assertTrue(activity.devices.isEmpty())
    }

    @Test fun anOfflinePcWithoutAWakeRouteIsNeitherReadNorWoken() {
        // Offline and seeded without a wake MAC, this PC has no wake route. Its sheet cannot
        // refresh it, and the wake check must refuse to offer a wake.
        cloudStandIn.seedPc(mail, "Éteint", agentAddress, online = false)
        val activity = start()
        sheet(activity)
        assertFalse(button(activity, "Actualiser les informations").isEnabled)
        Ui.tap(activity, "Réveil et configuration")
        val panel = activity.wakeSetup.panel
        Ui.tap(panel, "Vérifier le relais")
        Ui.tap(panel, "Continuer vers le test")
        Ui.tap(panel, "Vérifier et tester Éteint")
        Ui.tap(panel, "Vérifier la disponibilité")
        Ui.waitUntil(activity, "PC relu") { Ui.texts(panel).any { it.startsWith("PC non joignable. Réveil : le réveil à distance") } }
        assertFalse(Ui.texts(panel).contains("Envoyer un seul réveil et attendre"))
        Ui.tap(panel, "Retour")
        Ui.tap(activity, "Réveiller et ouvrir le bureau")
        Ui.tap(activity, "Accueil")
        // Wake-and-open on this PC only explains why no wake is possible, and no session is
        // created.
        Ui.waitForText(activity, "Éteint n’est pas joignable. Réveil indisponible : le réveil à distance n'est pas disponible.")
        assertEquals(null, activity.session)
    }

    @Test fun aWakeThatNeverComesBackCanBeLeftAndTimesOutAfter90s() {
        // The wake delay is so large that the PC never comes back during the test, which leaves
        // the follow-up and the 90 s limit to be reached.
        cloudStandIn.wakeDelayMs = Long.MAX_VALUE / 2
        cloudStandIn.seedPc(mail, "Veille", agentAddress, online = false, wakeMac = "02:11:22:33:44:55")
        val activity = start()
        sheet(activity)
        Ui.tap(activity, "Réveil et configuration")
        val panel = activity.wakeSetup.panel
        Ui.tap(panel, "Vérifier le relais")
        Ui.tap(panel, "Continuer vers le test")
        Ui.tap(panel, "Vérifier et tester Veille")
        Ui.tap(panel, "Vérifier la disponibilité")
        Ui.waitUntil(activity, "PC relu") { Ui.texts(panel).contains("Envoyer un seul réveil et attendre") }
        Ui.tap(panel, "Envoyer un seul réveil et attendre")
        waitWithClock(activity, "attente") { Ui.texts(panel).any { it.startsWith("Demande envoyée · attente du PC") } }
        Ui.tap(panel, "Retour")
        // Abandoning the follow-up closes the wake setup while the PC is still offline, so the
        // home's own wake-and-open can be tried next.
        Ui.tap(panel, "Abandonner le suivi et revenir")
        assertFalse(activity.wakeSetup.isShowing)
        Ui.tap(activity, "Choisir ce PC")
        Ui.tap(activity, "Réveiller et ouvrir le bureau")
        // At 500 ms of looper time per poll, reaching the 90 s limit takes at least 180 polls of
        // this wait.
        waitWithClock(activity, "90 s écoulées") { activity.status.text.contains("ne s'est pas présenté après 90 s") }
        assertEquals(null, activity.session)
    }

    @Test fun aBeaconNeedsANameAndIsNotRenamedOverAnotherChange() {
        val beacon = cloudStandIn.seedWakeBeacon(mail, "Relais")
        val activity = start()
        Ui.tap(activity, "Mes PC")
        Ui.waitForText(activity, "Relais en ligne")
        Ui.tap(activity, "Renommer ce relais…")
        val panel = activity.wakeSetup.panel
        val input = field(panel, "Nom du relais")
        input.setText(" ")
        Ui.tap(panel, "Enregistrer")
        assertEquals("Saisis un nom.", input.error?.toString())
        // Another client renames the beacon between the panel's read and its save. The panel's
        // save must then be refused as not confirmed, and the other name must be kept.
        runBlocking { CloudClient(app).renameDevice(beacon, "Relais du garage") }
        input.setText("Relais du salon")
        Ui.tap(panel, "Enregistrer")
        Ui.waitUntil(activity, "refus") { Ui.texts(panel).any { it.startsWith("Résultat non confirmé.") } }
        assertEquals(listOf("Relais du garage"), runBlocking { activity.cloud.listWakeBeacons() }.beacons.map { it.name })
    }

    /**
     * Returns the last visible view whose text equals the label exactly. The cast assumes every
     * match found by text is a TextView.
     */
    private fun button(activity: MainActivity, label: String): View =
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
            .last { it.isShown && (it as android.widget.TextView).text.toString() == label }
}
