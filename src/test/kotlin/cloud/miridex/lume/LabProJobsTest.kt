package cloud.miridex.lume

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.CheckBox
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import android.content.ClipboardManager
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowToast
import cloud.miridex.lume.standin.CloudStandIn
import cloud.miridex.lume.standin.HelioStandIn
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Lume Pro (I1–I12) and the Lab (K1–K9), from MainActivity against the cloud and PC agent stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LabProJobsTest {
    /**
     * A fresh instance per test, since JUnit builds a new test object for each method; it is
     * started in up() only after all seeding is done.
     */
    private val cloudStandIn = CloudStandIn()
    private val agent = HelioStandIn()
    /**
     * A getter, so the current Robolectric application is read on every use rather than captured
     * when the object is built.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Host and port without a scheme; the same string feeds seedPc, ConnectionTarget.parse in
     * streaming() and the agent log URL in K4_theStopCanBePressedOnlyOnce.
     */
    private lateinit var agentAddress: String
    /**
     * Ids returned by the seed calls in up(); lateinit because they only exist after the servers
     * have been seeded.
     */
    private lateinit var atelier: String
    private lateinit var serveur: String
    private lateinit var acme: String

    /**
     * Runs before every test, so each test starts from the same seeded account, fleet and client.
     */
    @Before fun up() {
        Ui.noticeAnswered()
        // Activities get a display (Activity.getDisplay, read by the session's device profile).
        System.setProperty("robolectric.createActivityContexts", "true")
        agentAddress = agent.start().removePrefix("http://")
        cloudStandIn.seedAccount(PRO, PASSWORD)
        // The only PC that points at the live agent, so it is the one machine counted as online in
        // the fleet lines the tests expect.
        atelier = cloudStandIn.seedPc(PRO, "Atelier", agentAddress)
        // Port 1 on loopback with online = false makes this the offline machine that the wake,
        // offline-stream and clipboard-count tests rely on.
        serveur = cloudStandIn.seedPc(PRO, "Serveur", "127.0.0.1:1", online = false)
        cloudStandIn.seedPro(PRO)
        acme = cloudStandIn.seedProClient(PRO, "Acme")
        // Both fleet machines are filed under the seeded client; this one has a wake bridge and no
        // MAC, while the next one has a MAC.
        cloudStandIn.seedProMachine(PRO, atelier, acme, "pc", wolSite = "Bureau", wolBridge = true)
        cloudStandIn.seedProMachine(PRO, serveur, acme, "pc", wolSite = "Bureau", wolMac = "0a:1b:2c:3d:4e:5f")
        // cloudStandIn.start() returns the base URL, and the app reads it through this property;
        // down() clears it so it does not carry over to other tests in the same JVM.
        System.setProperty(API_BASE_PROPERTY, cloudStandIn.start())
    }

    /**
     * Stops both servers even when a test fails, so their ports and threads are not kept across
     * tests.
     */
    @After fun down() {
        cloudStandIn.stop()
        agent.stop()
        System.clearProperty(API_BASE_PROPERTY)
    }

    // ----- helpers: the Pro forms and the report preview are dialogs -----

    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * The failure message lists the current dialog's texts; runCatching is there because before
     * any dialog is shown, dialog() throws on its !!. The condition needs both a showing dialog
     * and a text that contains the substring.
     */
    private fun waitInDialog(a: MainActivity, text: String) =
        Ui.waitUntil(a, "« $text » attendu dans ${runCatching { Ui.texts(dialog()) }.getOrNull()}") {
            ShadowDialog.getLatestDialog()?.isShowing == true && Ui.texts(dialog()).any { it.contains(text) }
        }

    /**
     * The first EditText in the tree whose hint equals the given text exactly; first throws
     * NoSuchElementException when there is none, which fails the test.
     */
    private fun fieldIn(root: View, hint: String): EditText = views(root).filterIsInstance<EditText>().first { it.hint == hint }

    /**
     * Spinners are matched by contentDescription, since they carry no hint to match on.
     */
    private fun spinnerIn(root: View, label: String): Spinner =
        views(root).filterIsInstance<Spinner>().first { it.contentDescription == label }

    /**
     * Flattens the tree depth-first with the root first; for a root holding one group with two
     * leaves the result is root, group, leaf1, leaf2.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Takes the last visible text that starts with the prefix. Callers pass prefixes such as
     * "Atelier\n" so that only a multi-line machine row matches, not a plain label with the same
     * name.
     */
    private fun tapStarting(a: MainActivity, prefix: String) =
        Ui.tap(a, Ui.texts(a).lastOrNull { it.startsWith(prefix) } ?: error("« $prefix » absent : ${Ui.texts(a)}"))

    /**
     * Waits until the Pro panel reports readyForActions, that is, after the fleet has been read
     * again.
     */
    private fun ready(a: MainActivity) = Ui.waitUntil(a, "parc relu") { a.proPanel.readyForActions }

    /**
     * Logs in through a separate CloudClient before the activity is built, so the activity starts
     * already signed in. It then waits for at least two devices, the two PCs seeded in up().
     */
    private fun signedIn(): MainActivity {
        runBlocking { CloudClient(app).login(PRO, PASSWORD) }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.waitUntil(a, "liste des PC") { a.devices.size >= 2 }
        return a
    }

    /** Lume Pro, as the account page offers it. */
    private fun openPro(a: MainActivity) {
        // The wait for the rights refresh comes before the Lume Pro tap, so the entry is tapped
        // only after the account page has shown that refresh.
        Ui.tap(a, "Mon compte")
        Ui.waitForText(a, "Droits du compte actualisés.")
        Ui.tap(a, "Lume Pro")
    }

    /** Lume Pro opened and the sas opened with the password. */
    private fun proFleet(): MainActivity {
        // The password method works here because up() seeds Pro without a TOTP secret; the dialog
        // closes back to the fleet, and ready() waits for the first read.
        val a = signedIn()
        openPro(a)
        Ui.waitForText(a, "sas expiré")
        Ui.tap(a, "Ouvrir le sas Pro")
        fieldIn(dialog(), "Mot de passe ou code").setText(PASSWORD)
        Ui.tap(dialog(), "Confirmer mon identité")
        waitInDialog(a, "Identité confirmée")
        Ui.tap(dialog(), "Retour au parc")
        ready(a)
        return a
    }

    // ----- Lume Pro -----

    @Test fun I1_openLumeProAndUnlockIt() {
        // Seeds Pro again, this time with a TOTP secret, so the code method can be chosen in the
        // unlock dialog.
        cloudStandIn.seedPro(PRO, TOTP_SECRET)
        val a = signedIn()
        openPro(a)
        Ui.waitForText(a, "Accès au parc non autorisé ou sas expiré")
        Ui.tap(a, "Ouvrir le sas Pro")
        val secret = fieldIn(dialog(), "Mot de passe ou code")
        // Submitting with the field empty must set the field error and keep the dialog open.
        Ui.tap(dialog(), "Confirmer mon identité")
        assertEquals("Renseigne le mot de passe ou un code valide.", secret.error?.toString())
        // Switches the verification method; idling the looper lets the selection listener run
        // before the field is used.
        spinnerIn(dialog(), "Méthode de vérification").setSelection(1)
        ShadowLooper.idleMainLooper()
        // Five digits are refused for a code, so the same error is expected again.
        secret.setText("12345")
        // Clearing the error first means the next assertion proves the error was set again, not
        // left over from before.
        secret.error = null
        Ui.tap(dialog(), "Confirmer mon identité")
        assertEquals("Renseigne le mot de passe ou un code valide.", secret.error?.toString())
        // totpCode computes the current code for the seeded secret, so this submission is
        // accepted.
        secret.setText(cloudStandIn.totpCode(TOTP_SECRET))
        Ui.tap(dialog(), "Confirmer mon identité")
        assertEquals("the secret leaves the field at once", "", secret.text.toString())
        waitInDialog(a, "Identité confirmée")
        Ui.tap(dialog(), "Retour au parc")
        // Two fleet machines, of which only Atelier, pointing at the live agent, is online.
        Ui.waitForText(a, "2 machine(s) · 1 en ligne · 0 VM dans ce résultat")
    }

    @Test fun I1_aWrongPasswordLeavesTheSasClosed() {
        val a = signedIn()
        openPro(a)
        Ui.waitForText(a, "sas expiré")
        Ui.tap(a, "Ouvrir le sas Pro")
        fieldIn(dialog(), "Mot de passe ou code").setText("faux")
        Ui.tap(dialog(), "Confirmer mon identité")
        waitInDialog(a, "Résultat non confirmé")
        // After a refused password, the step-up memory holds nothing valid at the current epoch
        // second.
        assertEquals(null, a.cloud.proStepUpMemory.current(System.currentTimeMillis() / 1000))
    }

    @Test fun I2_browseSearchAndLoadMoreOfTheFleet() {
        // Adds 200 offline PCs, so the fleet counts 202 machines (200 plus the two from up()) with
        // still only one online.
        repeat(200) { cloudStandIn.seedPc(PRO, "Poste $it", "127.0.0.1:1", online = false) }
        val a = proFleet()
        Ui.waitForText(a, "202 machine(s) · 1 en ligne")
        // The first page holds fewer than 202 machines; after "Afficher plus" the snapshot holds
        // all 202.
        Ui.tap(a, "Afficher plus")
        Ui.waitUntil(a, "seconde page") { a.proFleetSnapshot?.devices?.size == 202 }
        // The first EditText of the panel is the search box; the padded query is kept trimmed as
        // "serv" and matches only Serveur, giving 1 machine and 0 online.
        views(a.proPanel).filterIsInstance<EditText>().first().setText("  serv  ")
        Ui.tap(a, "Rechercher")
        Ui.waitForText(a, "1 machine(s) · 0 en ligne")
        assertEquals("serv", a.proQuery)
        // An empty query brings back the full fleet before the client filter is tried.
        views(a.proPanel).filterIsInstance<EditText>().first().setText("")
        Ui.tap(a, "Rechercher")
        ready(a)
        // Tapping the client selects it, which the next assertions check through the edit action
        // and proClientId.
        Ui.tap(a, "Acme")
        Ui.waitForText(a, "Modifier ce client")
        assertEquals(acme, a.proClientId)
        // The sas is gone on this device: the next read locks the panel again.
        a.cloud.clearProStepUp()
        Ui.tap(a, "Rechercher")
        Ui.waitForText(a, "Accès au parc non autorisé ou sas expiré. Confirme à nouveau ton identité.")
        assertEquals(null, a.proFleetSnapshot)
    }

    @Test fun I3_streamAFleetMachineButNotAnOfflineOne() {
        val a = proFleet()
        // On the offline machine, only the notice is shown and no stream action is offered.
        tapStarting(a, "Serveur\n")
        Ui.waitForText(a, "PC hors ligne : aucun accès vidéo ne sera lancé.")
        assertTrue(Ui.texts(a).none { it == "Ouvrir le flux du PC" })
        Ui.tap(a, "Retour aux machines")
        tapStarting(a, "Atelier\n")
        Ui.tap(a, "Ouvrir le flux du PC")
        // The message carries the last eight log lines, to help if the connection never completes.
        Ui.waitUntil(a, "session connectée ${DiagLog.snapshot().takeLast(8)}") { a.session?.estConnectee() == true }
        // Once streaming starts, the Pro panel is closed but the session is still marked as a Pro
        // one, tied to the Atelier device.
        assertFalse(a.proPanelOpened)
        assertTrue(a.proSessionActive)
        assertEquals(atelier, a.activeCloudDevice?.id)
    }

    @Test fun I4_wakeAnOfflineFleetMachine() {
        val a = proFleet()
        tapStarting(a, "Serveur\n")
        Ui.tap(a, "Demander le réveil")
        waitInDialog(a, "Demander le réveil ?")
        Ui.tap(dialog(), "Envoyer la demande")
        waitInDialog(a, "Demande livrée")
        // Exactly one wake request is recorded, for the offline machine only.
        assertEquals(listOf(serveur), cloudStandIn.proWakeRequests(PRO))
    }

    @Test fun I5_configureTheWakeOfAMachine() {
        val a = proFleet()
        tapStarting(a, "Atelier\n")
        Ui.tap(a, "Configurer Wake")
        waitInDialog(a, "Configurer le réveil")
        val site = fieldIn(dialog(), "Site / réseau")
        val mac = fieldIn(dialog(), "Adresse MAC (vide = conserver)")
        // A site made only of spaces counts as empty.
        site.setText(" ")
        Ui.tap(dialog(), "Enregistrer la configuration")
        assertEquals("Renseigne le site / réseau.", site.error?.toString())
        site.setText("Atelier-LAN")
        // Five pairs are refused; the error asks for six hexadecimal pairs.
        mac.setText("0a:1b:2c:3d:4e")
        Ui.tap(dialog(), "Enregistrer la configuration")
        assertEquals("Utilise six paires hexadécimales séparées par : ou -.", mac.error?.toString())
        mac.setText("0a:1b:2c:3d:4e:5f")
        // Asking to clear the stored MAC while typing a new one is refused as a conflict.
        Ui.tap(dialog(), "Effacer l’adresse MAC enregistrée")
        Ui.tap(dialog(), "Enregistrer la configuration")
        assertEquals("Choisis remplacer ou effacer l’adresse, pas les deux.", mac.error?.toString())
        // Tapping the clear option a second time undoes it, so only the replacement is saved and
        // then read back.
        Ui.tap(dialog(), "Effacer l’adresse MAC enregistrée")
        Ui.tap(dialog(), "Enregistrer la configuration")
        waitInDialog(a, "Configuration Wake relue")
        assertTrue(Ui.texts(dialog()).any { it.contains("Site : Atelier-LAN\nAdresse configurée : oui") })
    }

    @Test fun I6_createThenEditAClient() {
        val a = proFleet()
        Ui.tap(a, "Ajouter un client")
        waitInDialog(a, "Ajouter un client")
        val name = fieldIn(dialog(), "Nom du client")
        // An empty name is refused with a field error before any request is sent.
        Ui.tap(dialog(), "Enregistrer le client")
        assertEquals("Le nom du client est obligatoire.", name.error?.toString())
        name.setText("Globex")
        fieldIn(dialog(), "E-mail").setText("it@globex.test")
        Ui.tap(dialog(), "Enregistrer le client")
        waitInDialog(a, "Client retourné par le service")
        // The returned client is shown as its name, a blank line, then the e-mail.
        assertTrue(Ui.texts(dialog()).any { it.startsWith("Globex\n\nit@globex.test") })
        Ui.tap(dialog(), "Retour au parc")
        ready(a)
        Ui.tap(a, "Acme")
        ready(a)
        // Editing the seeded client; the renamed label must then appear in the fleet.
        Ui.tap(a, "Modifier ce client")
        fieldIn(dialog(), "Nom du client").setText("Acme SA")
        Ui.tap(dialog(), "Enregistrer le client")
        waitInDialog(a, "Client retourné par le service")
        Ui.tap(dialog(), "Retour au parc")
        Ui.waitForText(a, "Acme SA")
    }

    @Test fun I7_deleteAClientButNotOverUnsavedEdits() {
        val a = proFleet()
        Ui.tap(a, "Acme")
        ready(a)
        Ui.tap(a, "Modifier ce client")
        waitInDialog(a, "Modifier le client")
        // An unsaved change in the form blocks the deletion and shows the message asking to save
        // or drop it first.
        fieldIn(dialog(), "Notes").setText("brouillon")
        Ui.tap(dialog(), "Supprimer ce client")
        waitInDialog(a, "Enregistre ou abandonne les modifications du formulaire avant de supprimer ce client.")
        // Blanking the notes again lets the delete go ahead, which the next confirmation dialog
        // shows.
        fieldIn(dialog(), "Notes").setText("")
        Ui.tap(dialog(), "Supprimer ce client")
        waitInDialog(a, "Supprimer ce client ?")
        Ui.tap(dialog(), "Confirmer la suppression")
        waitInDialog(a, "Client retiré")
        Ui.tap(dialog(), "Retour au parc")
        Ui.tap(a, "Retour au parc")
        // Once the client is removed, the fleet has no clients and its machine is listed without
        // one.
        Ui.waitUntil(a, "parc sans client") { a.proFleetSnapshot?.clients?.isEmpty() == true }
        Ui.waitForText(a, "Atelier\nSans client")
    }

    @Test fun I7_undoTheDeletionThenNotOnceAnotherClientTookTheName() {
        val a = proFleet()
        // Used twice. It waits for the deletion message, whose dialog still offers the undo that
        // the test taps next.
        fun deleteAcme() {
            ready(a)
            Ui.tap(a, "Acme")
            ready(a)
            Ui.tap(a, "Modifier ce client")
            waitInDialog(a, "Modifier le client")
            Ui.tap(dialog(), "Supprimer ce client")
            Ui.tap(dialog(), "Confirmer la suppression")
            waitInDialog(a, "Regroupement client supprimé.")
        }
        deleteAcme()
        Ui.tap(dialog(), "Annuler la suppression")
        waitInDialog(a, "Client restauré.")
        Ui.tap(dialog(), "Retour au parc")
        Ui.tap(a, "Retour au parc")
        // A full restore brings back the same client id and links every fleet device to it again.
        Ui.waitUntil(a, "Acme et ses machines restaurés") {
            a.proFleetSnapshot?.let { fleet -> fleet.clients.map { it.id } == listOf(acme) && fleet.devices.all { it.clientId == acme } } == true
        }
        deleteAcme()
        // A new active client with the same name, created before the undo, makes the restore
        // refuse.
        cloudStandIn.seedProClient(PRO, "Acme")
        Ui.tap(dialog(), "Annuler la suppression")
        waitInDialog(a, "Aucun client restauré : ce nom correspond déjà à un client actif.")
    }

    @Test fun I8_classifyAMachineOfUnknownType() {
        // Seeds Atelier again with no client and an empty kind, so the app shows it as a type it
        // does not handle.
        cloudStandIn.seedProMachine(PRO, atelier, null, kind = "")
        val a = proFleet()
        tapStarting(a, "Atelier\n")
        Ui.waitForText(a, "Type de machine non pris en charge par cet APK.")
        Ui.tap(a, "Classer / rattacher")
        waitInDialog(a, "Classer la machine")
        Ui.tap(dialog(), "Enregistrer le classement")
        // Saving without choosing a type is refused; an explicit PC or VM is required.
        waitInDialog(a, "Choisis explicitement PC ou machine virtuelle.")
        // Index 2 of the type spinner and index 1 of the client spinner come back as VM and the
        // seeded client in the read-back below.
        spinnerIn(dialog(), "Type déclaré").setSelection(2)
        spinnerIn(dialog(), "Client").setSelection(1)
        fieldIn(dialog(), "Hyperviseur (si VM)").setText("Proxmox")
        Ui.tap(dialog(), "Enregistrer le classement")
        waitInDialog(a, "Classement relu")
        assertTrue(Ui.texts(dialog()).any { it.contains("Type : VM\nClient : Acme") })
    }

    @Test fun I9_cutTheClipboardOfTheFleetThenOfOneMachine() {
        val a = proFleet()
        Ui.tap(a, "Couper les presse-papiers du parc")
        Ui.tap(dialog(), "Confirmer la révocation")
        // The fleet run reports one of two machines reached; the run on Atelier alone reports one
        // of one.
        waitInDialog(a, "1/2 machine(s) prévenue(s)")
        Ui.tap(dialog(), "Retour au parc")
        ready(a)
        tapStarting(a, "Atelier\n")
        Ui.tap(a, "Couper le presse-papiers de ce PC")
        waitInDialog(a, "Atelier")
        Ui.tap(dialog(), "Confirmer la révocation")
        waitInDialog(a, "1/1 machine(s) prévenue(s)")
    }

    @Test fun I10_setUpTotp() {
        val a = proFleet()
        Ui.tap(a, "Configurer le TOTP")
        waitInDialog(a, "Préparer le TOTP")
        Ui.tap(dialog(), "Préparer le TOTP")
        waitInDialog(a, "Confirmer le TOTP")
        // The secret shown is the text made of exactly 32 characters from the A–Z and 2–7
        // alphabet.
        val secret = Ui.texts(dialog()).first { it.matches(Regex("[A-Z2-7]{32}")) }
        // The provisioning URI is built from the account and that same secret, with Lume as
        // issuer.
        assertTrue(Ui.texts(dialog()).any { it == "otpauth://totp/Lume:$PRO?secret=$secret&issuer=Lume" })
        val code = fieldIn(dialog(), "Code à six chiffres")
        // Five digits are refused before anything is sent.
        code.setText("12345")
        Ui.tap(dialog(), "Activer le TOTP")
        assertEquals("Saisis les six chiffres.", code.error?.toString())
        // A code computed from the shown secret confirms enrolment, and the recovery-code renewal
        // becomes available.
        code.setText(cloudStandIn.totpCode(secret))
        Ui.tap(dialog(), "Activer le TOTP")
        waitInDialog(a, "TOTP confirmé. Tu peux maintenant générer tes codes de secours")
        assertTrue(Ui.texts(dialog()).contains("Renouveler les codes de secours"))
    }

    @Test fun I11_renewRecoveryCodesThenUnlockWithOne() {
        // Seeds Pro with TOTP so the TOTP page offers recovery-code renewal.
        cloudStandIn.seedPro(PRO, TOTP_SECRET)
        val a = proFleet()
        Ui.tap(a, "TOTP et codes de secours")
        waitInDialog(a, "Renouveler les codes de secours")
        Ui.tap(dialog(), "Renouveler les codes de secours")
        Ui.tap(dialog(), "Générer de nouveaux codes")
        waitInDialog(a, "Codes de secours")
        // The list of codes is the dialog text with exactly eight lines, one code per line.
        val codes = Ui.texts(dialog()).first { it.lines().size == 8 }.lines()
        Ui.tap(dialog(), "J’ai conservé les codes")
        // A recovery code opens the sas once.
        runBlocking { a.cloud.clearProStepUp(); a.cloud.proStepUp(ProStepUpMethod.RECOVERY, codes[0]) }
        // The same code used a second time must fail; the sas is cleared first each time so an
        // open one cannot mask the result.
        assertTrue(runCatching { runBlocking { a.cloud.clearProStepUp(); a.cloud.proStepUp(ProStepUpMethod.RECOVERY, codes[0]) } }.isFailure)
    }

    @Test fun I12_disableTotpAfterItsConfirmation() {
        cloudStandIn.seedPro(PRO, TOTP_SECRET)
        val a = proFleet()
        Ui.tap(a, "TOTP et codes de secours")
        waitInDialog(a, "Désactiver le TOTP")
        Ui.tap(dialog(), "Désactiver le TOTP")
        waitInDialog(a, "Conserver le TOTP")
        Ui.tap(dialog(), "Confirmer la désactivation")
        waitInDialog(a, "TOTP désactivé")
        // Reads the capabilities from the service again, so the check is on the server's state,
        // not on the dialog text.
        assertFalse(runBlocking { a.cloud.accountCapabilities() }.proTotpEnrolled)
    }


    // ----- Lab -----

    /** A session with the PC agent stand-in, by its address, as the welcome page's local access starts one. */
    private fun streaming(a: MainActivity): MainActivity {
        // The !! fails the test if the address cannot be parsed; the status text is the one shown
        // while the session starts.
        a.startSession(ConnectionTarget.parse(agentAddress)!!, "Connexion…")
        // Waits for both the connected state and a session id, since K3 and K8 read the agent's
        // messages by that id.
        Ui.waitUntil(a, "session connectée") { a.session?.estConnectee() == true && a.sessionId != null }
        return a
    }

    /** In a session: Menu → Aide et diagnostics → the account page → Diagnostics. */
    private fun labHome(a: MainActivity) {
        // The path runs from the in-session menu through help to the account page, then into
        // Diagnostics.
        Ui.tap(a, "Menu")
        Ui.tap(a, "Aide et diagnostics")
        Ui.tap(a, "Retour au compte")
        Ui.tap(a, "Diagnostics")
        Ui.waitForText(a, "Labo et diagnostics")
    }

    /**
     * Moves the looper clock forward by ms in slices of step ms, the last one shortened by minOf.
     * For ms 2500 and step 1000 the slices are 1000, 1000 and 500, after which left is -500 and
     * the loop stops.
     */
    private fun clock(a: MainActivity, ms: Long, step: Long = 1_000) {
        var left = ms
        while (left > 0) {
            ShadowLooper.idleMainLooper(minOf(step, left), TimeUnit.MILLISECONDS)
            left -= step
            // A short real pause between slices gives work running off the main thread time to
            // post its results.
            Thread.sleep(2)
        }
        Ui.waitUntil(a, "tâches du looper") { true }
    }

    /**
     * Exact text match within the Lab home page only, so labels elsewhere on screen are not
     * picked.
     */
    private fun labItem(a: MainActivity, label: String): View =
        views(a.labHome).filterIsInstance<TextView>().first { it.text.toString() == label }

    @Test fun K1_openTheLabAndCopyTheDeviceLog() {
        val a = signedIn()
        Ui.tap(a, "Mon compte")
        Ui.tap(a, "Diagnostics")
        // With no PC chosen, only local tests are offered, so the connection check and cadence
        // test are disabled.
        Ui.waitForText(a, "Aucun PC sélectionné · tests locaux disponibles")
        assertFalse("no PC: no connection check", labItem(a, "Connexion · vérifier les accès").isEnabled)
        assertFalse(labItem(a, "Cadence · 60 / 30 i/s · 2 min 30").isEnabled)
        Ui.tap(a, "Outils et réglages expérimentaux")
        Ui.waitForText(a, "Version installée")
        // Opening the tools page hides the Lab home; back shows it again, and "Retour" hides it
        // again.
        assertEquals(View.GONE, a.labHome.visibility)
        Ui.tap(a, "Mesurer le RMS audio")
        // The RMS switch adds a log line, and the copied clipboard text must equal the whole log
        // joined with newlines.
        assertTrue(DiagLog.snapshot().last().contains("audio.rms"))
        Ui.tap(a, "Copier le journal")
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(DiagLog.snapshot().joinToString("\n"), clip)
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("lignes copiées."))
        a.onBackPressed()
        assertEquals(View.VISIBLE, a.labHome.visibility)
        Ui.tap(a, "Retour")
        assertEquals(View.GONE, a.labHome.visibility)
    }

    @Test fun K2_checkTheConnectionToThePc() {
        val a = streaming(signedIn())
        labHome(a)
        Ui.tap(a, "Connexion · vérifier les accès")
        waitInDialog(a, "Rapport de diagnostic")
        val report = Ui.texts(dialog()).first { it.contains("Service Lume HTTP") }
        // Each check line carries a duration in milliseconds, and the path line names direct
        // signalling.
        assertTrue(report, Regex("""Service Lume HTTP · \d+ ms""").containsMatchIn(report))
        assertTrue(report, Regex("""Nom du relais DNS · \d+ ms""").containsMatchIn(report))
        assertTrue(report, Regex("""PC \(écrans\) · \d+ ms""").containsMatchIn(report))
        assertTrue(report, Regex("""PC \(apps\) · \d+ ms""").containsMatchIn(report))
        assertTrue(report, report.contains("chemin    · signalisation directe"))
    }

    @Test fun K2_theChecksFollowTheSettingAndFailFastWithoutAService() {
        val a = streaming(signedIn())
        // Stopping the cloud service after the session is up makes the HTTP check fail while the
        // PC checks still run.
        cloudStandIn.stop()
        labHome(a)
        Ui.tap(a, "Connexion · vérifier les accès")
        // Checked right after the tap, before the report appears, so the item is disabled while
        // the checks run.
        assertFalse("busy while it runs", labItem(a, "Connexion · vérifier les accès").isEnabled)
        waitInDialog(a, "Rapport de diagnostic")
        assertTrue(Ui.texts(dialog()).any { it.contains("Service Lume HTTP · ÉCHEC") })
    }

    @Test fun K3_guidedFpsCadenceTest() {
        val a = streaming(signedIn())
        labHome(a)
        Ui.tap(a, "Cadence · 60 / 30 i/s · 2 min 30")
        Ui.tap(a, "J’accepte · lancer le test")
        // Five steps alternate 60 and 30 fps. 40 s of clock reaches step 2, and 125 s more reaches
        // the end and the restore.
        Ui.waitForText(a, "Palier 1/5 · 60 i/s demandées")
        clock(a, 40_000)
        Ui.waitForText(a, "Palier 2/5 · 30 i/s demandées")
        clock(a, 125_000)
        Ui.waitForText(a, "Retour au FPS configuré envoyé")
        assertFalse(a.fpsTest!!.running)
        // The agent records each message per session; the five step values are followed by fps:0,
        // the return to the configured rate.
        val sent = agent.received(a.sessionId!!).filter { it.first == "bench" }.map { it.second }
        assertEquals(listOf("fps:60", "fps:30", "fps:60", "fps:30", "fps:60", "fps:0"), sent)
        // The result text names the 30 fps target.
        assertTrue(a.fpsResultText, a.fpsResultText.contains("cible=30"))
        Ui.tap(a, "Retour au Labo")
        assertEquals(View.VISIBLE, a.labHome.visibility)
    }

    @Test fun K3_aContextChangedBeforeTheStartIsNotTested() {
        val a = streaming(signedIn())
        labHome(a)
        Ui.tap(a, "Cadence · 60 / 30 i/s · 2 min 30")
        // A new session started between opening the consent and accepting it makes the start
        // refuse, and no test object is created.
        streaming(a)
        Ui.tap(a, "J’accepte · lancer le test")
        assertEquals("Contexte changé : confirme le test sur la session actuelle.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, a.fpsTest)
    }

    @Test fun K9_experimentalStreamingSettings() {
        val a = streaming(signedIn())
        labHome(a)
        Ui.tap(a, "Outils et réglages expérimentaux")
        // After one tap the stored and session encoder preference both read inprocess, and the
        // toast says the change applies on the next connection.
        Ui.tap(a, "Encodeur : Auto (flotte)")
        val prefs = app.getSharedPreferences("lume", Context.MODE_PRIVATE)
        assertEquals("inprocess", prefs.getString("lab_encoder", null))
        assertEquals("inprocess", a.session!!.encoderPreference)
        assertEquals("Appliqué à la prochaine connexion.", ShadowToast.getTextOfLatestToast())
        Ui.tap(a, "Utiliser uniquement les serveurs ICE de Discovery")
        assertTrue(prefs.getBoolean("discovery_ice_only", false))
        Ui.tap(a, "Activer Lume Auto")
        assertTrue(AndroidStreamPreferences.load(prefs).lumeAuto)
        // A stored value outside the lists is read as Auto.
        prefs.edit().putString("lab_codec", "mpeg2").commit()
        assertEquals("auto", AndroidStreamPreferences.load(prefs).codec)
    }

    @Test fun K9_theRmsSessionRefreshAndIceOnlySwitchesSayWhenTheyApply() {
        // Signed in but with no session, each switch says a restart is needed, and all three
        // settings are still stored as true.
        val a = signedIn()
        Ui.tap(a, "Mon compte")
        Ui.tap(a, "Diagnostics")
        Ui.tap(a, "Outils et réglages expérimentaux")
        val prefs = app.getSharedPreferences("lume", Context.MODE_PRIVATE)
        Ui.tap(a, "Mesurer le RMS audio")
        assertEquals("Redémarre Lume pour appliquer le diagnostic audio.", ShadowToast.getTextOfLatestToast())
        Ui.tap(a, "Renouveler automatiquement la session")
        assertEquals("Redémarre Lume pour appliquer le renouvellement de session.", ShadowToast.getTextOfLatestToast())
        Ui.tap(a, "Utiliser uniquement les serveurs ICE de Discovery")
        assertEquals("Redémarre Lume pour appliquer la politique ICE.", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("audio_rms_diag", false) && prefs.getBoolean("session_refresh", false) && prefs.getBoolean("discovery_ice_only", false))
    }

    /**
     * Exact text match within the campaign HUD, such as the stop button once it is relabelled.
     */
    private fun hud(a: MainActivity, label: String): TextView =
        views(a.latencyCampaignHud).filterIsInstance<TextView>().first { it.text.toString() == label }

    /** A session on the account's PC, through the cloud's relay: the account hands out its TURN servers there. */
    private fun onTheAccountPc(a: MainActivity): MainActivity {
        // Connects through the account's device record for Atelier, so the cloud's relay is used
        // rather than the direct local address.
        a.connectTo(a.devices.first { it.id == atelier })
        Ui.waitUntil(a, "session connectée") { a.session?.estConnectee() == true && a.sessionId != null }
        return a
    }

    /** Block [n] of the campaign: its connection, then its hour on the looper's clock until its result is in. */
    private fun block(a: MainActivity, n: Int) {
        // Idles 250 ms per poll until the HUD shows a "Bloc n/3 · " line with a second line under
        // it, meaning block n has connected.
        Ui.waitUntil(a, "bloc $n en cours") {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
            Ui.texts(a.latencyCampaignHud).any { it.startsWith("Bloc $n/3 · ") && "\n" in it }
        }
        // Then advances in 5 s slices until n results exist or a full block duration has passed,
        // whichever comes first.
        var left = NativeLatencyPlan.BLOCK_DURATION_MS
        while (a.campagneLatenceResultats.size < n && left > 0) {
            ShadowLooper.idleMainLooper(5_000, TimeUnit.MILLISECONDS)
            left -= 5_000
            Thread.sleep(2)
        }
    }

    @Test fun K4_pacerCampaignWithAPhotoMeasurementAndItsUpload() {
        val a = onTheAccountPc(signedIn())
        labHome(a)
        Ui.tap(a, "Endurance relais · pacer B/A/B · 3 h")
        Ui.tap(a, "J’accepte · lancer le test")
        // The first block is the relay pacer B1 scenario.
        Ui.waitUntil(a, "bloc 1 en cours") { Ui.texts(a.latencyCampaignHud).any { it.startsWith("Bloc 1/3 · Relais TURN/UDP · pacer ×1,2 (B1)") } }
        // Advances 10 s per poll until the HUD's measurement field is shown, that is, until a
        // photo window opens.
        Ui.waitUntil(a, "une fenêtre de mesure") {
            clock(a, 10_000)
            views(a.latencyCampaignHud).filterIsInstance<EditText>().first().isShown
        }
        val input = views(a.latencyCampaignHud).filterIsInstance<EditText>().first()
        // A negative gap is refused with a field error.
        input.setText("-3")
        Ui.tap(a, "Enregistrer la mesure")
        assertEquals("Saisis un nombre fini, positif ou nul", input.error?.toString())
        // The Lab panel shows the open slot and its phase; its own field records the reading.
        labHome(a)
        Ui.tap(a, "Outils et réglages expérimentaux")
        // The Lab panel shows the same open window with its phase; its own field takes the start
        // reading.
        Ui.waitForText(a, "Fenêtre : 5–10 min · mesure initiale")
        views(a.labo).filterIsInstance<EditText>().first { it.hint == "Écart photo en ms (ex. 120)" }.setText("120")
        Ui.tap(a, "Enregistrer la mesure début")
        // The progress text now holds the 120 ms start reading.
        assertTrue(a.labo.latencyEvidenceProgress, a.labo.latencyEvidenceProgress.contains("120 ms"))
        (1..3).forEach {
            block(a, it)
            // Each block starts without the readings of the one before.
            if (it == 2) assertEquals("Début — · Milieu — · Fin —", a.labo.latencyEvidenceProgress)
        }
        // A 1 s tick per poll lets the end of the campaign and the session restore run until no
        // execution is left.
        Ui.waitUntil(a, "campagne terminée") { clock(a, 1_000); a.campaignExecution == null }
        // Saved, then sent on its own (automatic sending is on), its receipt kept with it.
        Ui.waitUntil(a, "rapport envoyé") { cloudStandIn.diagnosticUploads().any { "\"schema\"" in it.getString("blob") } }
        val report = org.json.JSONObject(cloudStandIn.diagnosticUploads().map { reportBlob(it) }.single { "\"schema\"" in it }).getString("report")
        // Three blocks on the account's TURN relay, in HEVC: each one valid.
        assertTrue(report, report.contains("Blocs terminés: 3/3"))
        (1..3).forEach { assertTrue(report, report.contains("===== BLOC $it/3 =====\nScénario: ${NativeLatencyPlan.blocks[it - 1].label}\nFin: chrono")) }
        assertEquals(report, 3, Regex("Verdict: VALIDE").findAll(report).count())
        assertEquals(report, 3, Regex("Voie dominante: Relais TURN/UDP · codec: HEVC").findAll(report).count())
        // The receipt from the upload is stored with the local report for this account's owner
        // key.
        Ui.waitUntil(a, "reçu gardé") {
            NativeCampaignReports(app.getSharedPreferences("lume", Context.MODE_PRIVATE)).list(nativeReportOwner(PRO)!!).any { it.receipt.isNotBlank() }
        }
    }

    @Test fun K4_theCampaignTagPassesTheSanitizer() {
        // A tag with a colon and underscores comes back unchanged, while one with a space gives
        // null.
        assertEquals("campagne:same_relay_b1", sanitizeNativeDiagnosticTag("campagne:same_relay_b1"))
        assertEquals(null, sanitizeNativeDiagnosticTag("campagne same_relay_b1"))
    }

    @Test fun K4_theStopCanBePressedOnlyOnce() {
        val a = onTheAccountPc(signedIn())
        labHome(a)
        Ui.tap(a, "Endurance relais · pacer B/A/B · 3 h")
        Ui.tap(a, "J’accepte · lancer le test")
        // Stopped while block 1's offer is with the agent: the session it opens there is closed before the restore.
        Ui.waitUntil(a, "offre du bloc 1") { DiagLog.snapshot().lastOrNull { "session: état=" in it }?.contains("négociation") == true }
        // The agent's recent-log endpoint, polled in real time for up to 20 s until two "session N
        // controller" entries show that block 1 opened its own session there.
        val journal = java.net.URL("http://$agentAddress/api/v1/logs/recent?lines=1000")
        val end = System.currentTimeMillis() + 20_000
        while (Regex("""session \d+ controller""").findAll(journal.readText()).count() < 2 && System.currentTimeMillis() < end) Thread.sleep(10)
        Ui.tap(a, "Arrêter le test")
        // After the first press the button is relabelled and disabled; a second click must not
        // start a second stop.
        val stop = hud(a, "Arrêt demandé…")
        assertFalse(stop.isEnabled)
        stop.performClick()
        Ui.waitUntil(a, "campagne arrêtée") { clock(a, 1_000); a.campaignExecution == null }
        // The final dialog gives the user stop as the reason and says the earlier session was
        // restored.
        waitInDialog(a, "Arrêt demandé par l’utilisateur\nRestauration : Session rétablie")
    }

    private fun reportBlob(upload: org.json.JSONObject): String = upload.getString("blob")

    @Test fun K5_matteo7CapacityTest() {
        val a = streaming(signedIn())
        labHome(a)
        Ui.tap(a, "Media Foundation · Bastien 7 · 10 min")
        Ui.tap(a, "J’accepte · lancer le test")
        // Both the active flag and a visible HUD are needed before the clock is moved.
        Ui.waitUntil(a, "test lancé") { a.matteo7Active && a.latencyCampaignHud.isShown }
        clock(a, 30_000)
        // The preparation also waits on the agent in real time: the clock moves on while it does.
        Ui.waitUntil(a, "compte à rebours") {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            // The countdown is mm:ss followed by the audio-off note.
            Ui.texts(a.latencyCampaignHud).any { it.contains(Regex("""\d\d:\d\d · audio OFF""")) }
        }
        // Ten minutes in 5 s slices runs the test to its end.
        clock(a, 10 * 60_000L, step = 5_000)
        Ui.waitUntil(a, "test fini") { a.campaignExecution == null }
        assertFalse(a.matteo7Active)
        // Saved, then sent on its own (automatic sending is on) in a format the upload accepts, its receipt kept with it.
        Ui.waitUntil(a, "reçu gardé") {
            // Exactly one saved report for the account, and it has a receipt once the automatic
            // upload is done.
            NativeCampaignReports(app.getSharedPreferences("lume", Context.MODE_PRIVATE)).list(nativeReportOwner(PRO)!!).single().receipt.isNotBlank()
        }
        // The sent blob is checked for the expected schema name, so the upload format matches the
        // native campaign report.
        val sent = cloudStandIn.diagnosticUploads().map { reportBlob(it) }.single { "\"schema\"" in it }
        assertEquals("lume-native-jordan5-1", org.json.JSONObject(sent).getString("schema"))
    }

    @Test fun K7_prepareAReportThenSendItWithConsent() {
        // Added before the activity exists, so the report is built from a log that already holds
        // this line.
        DiagLog.add("relais: password=hunter2")
        val a = signedIn()
        Ui.tap(a, "Mon compte")
        Ui.tap(a, "Diagnostics")
        Ui.tap(a, "Préparer un rapport")
        waitInDialog(a, "Rapport de diagnostic")
        // The line with the password is dropped and replaced by the exclusion marker.
        assertTrue(Ui.texts(dialog()).none { it.contains("hunter2") })
        assertTrue(Ui.texts(dialog()).any { it.contains("[ligne sensible exclue]") })
        val send = views(dialog()).filterIsInstance<TextView>().first { it.text.toString() == "Envoyer à Lume" }
        val consent = views(dialog()).filterIsInstance<CheckBox>().first { it.text.toString() == "J’accepte d’envoyer ce rapport à Lume." }
        // Sending stays disabled until consent is ticked.
        assertFalse(send.isEnabled)
        consent.performClick()
        assertTrue(send.isEnabled)
        // Changing what is included withdraws the consent.
        Ui.tap(dialog(), "Versions")
        assertFalse(consent.isChecked)
        assertFalse(send.isEnabled)
        consent.performClick()
        Ui.tap(dialog(), "Envoyer à Lume")
        // The receipt id begins with diag-, and the single upload is tied to the signed-in
        // account.
        waitInDialog(a, "Rapport reçu par Lume · diag-")
        val upload = cloudStandIn.diagnosticUploads().single()
        assertEquals(PRO, upload.getString("account"))
        assertFalse(reportBlob(upload).contains("Appareil :"))
    }

    @Test fun K7_aLongLogKeepsItsNewestLines() {
        val a = signedIn()
        // 400 lines of more than 200 characters each, so the log cannot fit whole in the report.
        repeat(400) { DiagLog.add("ligne $it " + "x".repeat(200)) }
        // The last crash is kept: the log still ends on its newest line.
        java.io.File(app.filesDir, "dernier-plantage.txt").writeText(("boum " + "y".repeat(95) + "\n").repeat(136))
        Ui.tap(a, "Mon compte")
        Ui.tap(a, "Diagnostics")
        Ui.tap(a, "Préparer un rapport")
        waitInDialog(a, "Rapport de diagnostic")
        val report = Ui.texts(dialog()).single { it.contains("Journal de l’appareil\n") }
        // The newest log line is still present, and the device log part begins on a full
        // timestamp, so any cut falls on a line start.
        assertTrue(report.contains("ligne 399 "))
        assertTrue(report.substringAfter("Journal de l’appareil\n").matches(Regex("""\d\d:\d\d:\d\d\.\d{3} [\s\S]*""")))
    }

    @Test fun K7_signedOutTheReportCannotBeSent() {
        // No login here, so the manual report cannot be sent.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.ouvrirRapportManuel()
        waitInDialog(a, "Connecte-toi pour envoyer un rapport.")
    }

    @Test fun K6_savedReportsOfThisAccountOnly() {
        val a = signedIn()
        Ui.tap(a, "Mon compte")
        Ui.tap(a, "Diagnostics")
        Ui.tap(a, "Préparer un rapport")
        waitInDialog(a, "Rapport de diagnostic")
        // Saves the report locally, then reopens it from the list of saved reports, which has one
        // entry.
        Ui.tap(dialog(), "Conserver sur cet appareil")
        waitInDialog(a, "Rapport conservé localement")
        Ui.tap(dialog(), "Retour")
        Ui.tap(a, "Mes rapports conservés")
        val list = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        assertEquals(1, list.listView.adapter.count)
        // Clicks the only list item to open that saved report again.
        shadowOf(list).clickOnItem(0)
        waitInDialog(a, "Rapport de diagnostic")
        // Sent from the list, the saved report keeps its record: one report, its receipt with it.
        views(dialog()).filterIsInstance<CheckBox>().first { it.text.toString() == "J’accepte d’envoyer ce rapport à Lume." }.performClick()
        Ui.tap(dialog(), "Envoyer à Lume")
        waitInDialog(a, "Rapport reçu par Lume · diag-")
        // Sending from the list updates the existing record instead of adding one: still one
        // report, now with a receipt.
        val saved = NativeCampaignReports(app.getSharedPreferences("lume", Context.MODE_PRIVATE)).list(nativeReportOwner(PRO)!!)
        assertEquals(1, saved.size)
        assertTrue(saved.single().receipt.isNotBlank())
        // Another account on this device sees none of them.
        cloudStandIn.seedAccount("ana@example.test", "autre")
        runBlocking { CloudClient(app).login("ana@example.test", "autre") }
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.waitForText(b, "Mon compte")
        Ui.tap(b, "Mon compte")
        Ui.tap(b, "Diagnostics")
        Ui.tap(b, "Mes rapports conservés")
        assertEquals("Aucun rapport de test conservé pour ce compte.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun K8_theLastCrashIsSentAtStartThenSessionDiagnosticsEvery2Minutes() {
        // Written before the activity exists, so it is found and sent at start-up.
        java.io.File(app.filesDir, "dernier-plantage.txt").writeText("fil : main\n--- pile ---\nIllegalStateException: boum")
        val a = signedIn()
        // Once sent, dernierPlantage returns null.
        Ui.waitUntil(a, "plantage envoyé") { CrashReport.dernierPlantage(a) == null }
        // The single upload at this point is the crash one.
        val crash = org.json.JSONObject(reportBlob(cloudStandIn.diagnosticUploads().single()))
        assertEquals("plantage", crash.getString("motif"))
        assertTrue(crash.getString("plantage").contains("boum"))
        assertTrue(DiagLog.snapshot().last { it.contains("diag:") }.contains("Diagnostic envoyé ("))
        streaming(a)
        // Two minutes of clock in a session trigger the session upload, the second in the list.
        clock(a, 120_000)
        Ui.waitUntil(a, "diagnostic de session") { cloudStandIn.diagnosticUploads().size == 2 }
        val tick = org.json.JSONObject(reportBlob(cloudStandIn.diagnosticUploads().last()))
        assertEquals("session", tick.getString("motif"))
        // Its PC log part carries the agent's webrtc/offer activity.
        assertTrue(tick.getString("journal_pc"), tick.getString("journal_pc").contains("webrtc/offer"))
    }

    @Test fun K8_automaticSendingOffKeepsTheCrashHere() {
        java.io.File(app.filesDir, "dernier-plantage.txt").writeText("boum")
        // Turns automatic sending off before start-up. No upload is made, the refusal is logged,
        // and the crash file stays as written.
        app.getSharedPreferences("lume", Context.MODE_PRIVATE).edit().putBoolean("diag_auto_v1", false).commit()
        val a = signedIn()
        streaming(a)
        clock(a, 120_000)
        assertTrue(DiagLog.snapshot().any { it.contains("envoi automatique refusé par le réglage (session)") })
        assertEquals(emptyList<Any>(), cloudStandIn.diagnosticUploads())
        assertEquals("boum", CrashReport.dernierPlantage(a))
    }

    /**
     * Shared test constants: the Pro account, its password and the TOTP secret given to seedPro
     * and totpCode.
     */
    private companion object {
        const val PRO = "pro@example.test"
        const val PASSWORD = "s3cret"
        const val TOTP_SECRET = "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI"
    }
}
