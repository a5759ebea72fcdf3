/*
 * Drives MainActivity under Robolectric against an in-process CloudStandIn HTTP server, tapping
 * labelled controls and reading visible texts through Ui as a user would. Before each test, up()
 * seeds one account holding the friends_host capability and one PC named Bureau, then starts the
 * server. Most tests then sign in directly through CloudClient before building the activity. The
 * cases cover a slow inventory at start-up, an expired session, sign-in errors, sign-out surviving
 * a restart, refreshing rights while the cloud is down, and the help guides, including coming back
 * to a half-typed pairing code.
 */
package cloud.miridex.lume

import android.content.Context
import android.view.View
import cloud.miridex.lume.standin.CloudStandIn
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
import java.util.concurrent.TimeUnit

/** A1, A2, A4, A5, A6: start-up, sign-in, sign-out, account rights and help guides, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * JUnit 4 makes a new instance for each test, so seeded accounts, sessions and delays never
     * carry over from one test to the next.
     */
    private val cloudStandIn = CloudStandIn()
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun up() {
        // Stores the one-time diagnostics notice as already answered in shared preferences before
        // any activity is built, so the tests need not dismiss it.
        Ui.noticeAnswered()
        cloudStandIn.seedAccount("ana@example.test", "s3cret", mapOf("friends_host" to true))
        cloudStandIn.seedPc("ana@example.test", "Bureau", "127.0.0.1:9876")
        // start() binds a free loopback port and returns its base URL; the property is set before
        // any activity is built, and down() clears it after stopping the server.
        System.setProperty(API_BASE_PROPERTY, cloudStandIn.start())
    }

    @After fun down() {
        cloudStandIn.stop()
        System.clearProperty(API_BASE_PROPERTY)
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun signIn(activity: MainActivity, password: String) {
        activity.binding.emailInput.setText("ana@example.test")
        activity.passwordInput.setText(password)
        Ui.tap(activity, "Se connecter")
    }

    @Test fun A1_startShowsTheBarrierThenThePcs() {
        runBlocking { CloudClient(app).login("ana@example.test", "s3cret") }
        cloudStandIn.inventoryDelayMs = 2_000
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Ui.texts(activity).contains("Recherche de tes PC…"))
        // After 4 s the barrier says so and offers a retry.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertTrue(Ui.texts(activity).containsAll(listOf("Lume met plus de temps que prévu", "Réessayer")))
        Ui.waitUntil(activity, "liste des PC") { activity.bootstrapPanel.visibility == View.GONE }
        assertEquals("1 PC · choisis le PC à ouvrir", activity.status.text.toString())
        assertEquals(listOf("Bureau"), activity.devices.map { it.name })
    }

    @Test fun A1_anExpiredSessionAsksToSignInAgain() {
        runBlocking { CloudClient(app).login("ana@example.test", "s3cret") }
        // Blanks every access token, so bearer calls answer 401 while refresh cookies stay valid;
        // the test still requires the session to end.
        cloudStandIn.expireAccessTokens()
        val activity = start()
        Ui.waitForText(activity, "Session expirée, reconnecte-toi.")
        assertFalse(activity.cloud.isLoggedIn)
    }

    @Test fun A2_signInRefusesEmptyAndWrongThenFindsThePcs() {
        val activity = start()
        // Both fields are empty here, so the sign-in tap must give the fill-in message.
        Ui.tap(activity, "Suivant")
        Ui.tap(activity, "Se connecter")
        Ui.waitForText(activity, "Saisis ton e-mail et ton mot de passe.")
        signIn(activity, "faux")
        Ui.waitForText(activity, "Impossible de te connecter : e-mail ou mot de passe")
        assertFalse(activity.cloud.isLoggedIn)
        signIn(activity, "s3cret")
        Ui.waitUntil(activity, "liste des PC") { activity.devices.size == 1 }
        // A successful sign-in must leave the password field empty.
        assertEquals("", activity.passwordInput.text.toString())
    }

    @Test fun A4_signOutStaysSignedOutAfterARestart() {
        runBlocking { CloudClient(app).login("ana@example.test", "s3cret") }
        val activity = start()
        Ui.waitUntil(activity, "liste des PC") { activity.devices.size == 1 }
        Ui.tap(activity, "Mon compte")
        // Waiting for this message lets the first rights refresh finish before signing out.
        Ui.waitForText(activity, "Droits du compte actualisés.")
        Ui.tap(activity, "Se déconnecter")
        Ui.waitForText(activity, "Tu es déconnecté.")
        assertFalse(activity.cloud.isLoggedIn)
        // A fresh activity sees only what sign-out left behind, so this checks that sign-out is
        // kept across a restart, not only shown.
        val restarted = start()
        assertFalse(restarted.cloud.isLoggedIn)
        assertTrue(restarted.loginPanel.visibility == View.VISIBLE)
    }

    @Test fun A5_refreshingRightsShowsThemOrKeepsTheLastOnes() {
        runBlocking { CloudClient(app).login("ana@example.test", "s3cret") }
        val activity = start()
        Ui.waitUntil(activity, "liste des PC") { activity.devices.size == 1 }
        Ui.tap(activity, "Mon compte")
        Ui.waitForText(activity, "Droits du compte actualisés.")
        // With the server gone the next refresh fails; the rights loaded just above are the last
        // known ones the message keeps.
        cloudStandIn.stop()
        Ui.tap(activity, "Actualiser mes droits")
        Ui.waitForText(activity, "Vérification impossible. Les derniers droits connus sont conservés")
    }

    @Test fun A6_aHelpGuideShowsItsStepsAndItsActionDoesIt() {
        val activity = start()
        Ui.tap(activity, "Aide et guides")
        // endsWith lets each step's text sit behind a prefix on screen.
        HelpGuide.PC.steps.forEach { step -> assertTrue(step, Ui.texts(activity).any { it.endsWith(step) }) }
        Ui.tap(activity, "Tous les guides")
        assertTrue(Ui.texts(activity).containsAll(HelpGuide.entries.map { it.title }))
        Ui.tap(activity, HelpGuide.FIRST.title)
        Ui.tap(activity, HelpGuide.FIRST.actionLabel)
        assertEquals(View.VISIBLE, activity.pairingPanel.visibility)
    }

    @Test fun A6_helpFromPairingShowsTheGuidesGivesBackTheCodeAndMyAccountStillShowsTheAccount() {
        runBlocking { CloudClient(app).login("ana@example.test", "s3cret") }
        val activity = start()
        Ui.waitUntil(activity, "liste des PC") { activity.devices.size == 1 }
        val typed = cloudStandIn.seedPairingCode("Salon", "127.0.0.1:9877").lowercase().chunked(4).joinToString(" ")
        Ui.tap(activity, "Appairer un autre PC")
        Ui.tap(activity, "Saisir le code")
        activity.pairingPanel.codeInput.setText(typed)
        Ui.tap(activity, "Aide et guides")
        assertTrue(Ui.texts(activity).containsAll(HelpGuide.entries.map { it.title }))
        // Help opened from pairing lists the guides but not the account's rights section.
        assertFalse(Ui.texts(activity).contains("Droits du compte"))
        Ui.tap(activity, HelpGuide.PC.title)
        Ui.tap(activity, HelpGuide.PC.actionLabel)
        assertEquals(View.VISIBLE, activity.pairingPanel.visibility)
        // The typed code must survive the round trip through the help screens unchanged.
        assertEquals(typed, activity.pairingPanel.codeInput.text.toString())
        Ui.tap(activity, "Valider")
        Ui.waitForText(activity, "PC associé")
        Ui.tap(activity, "Voir mes PC")
        Ui.tap(activity, "Mon compte")
        // After pairing and going back to the PCs, Mon compte shows the account's rights again.
        assertTrue(Ui.texts(activity).contains("Droits du compte"))
    }
}
