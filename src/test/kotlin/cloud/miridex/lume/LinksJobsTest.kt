/*
 * Drives MainActivity under Robolectric through PC pairing, incoming links, Lume Friends hosting
 * and joining, and the in-app update, against the HTTP service that cloudStandIn starts and the
 * server that agent starts. Before each test, up() seeds two accounts with different Friends
 * rights and one PC whose address is the agent's, then publishes the service URL under
 * API_BASE_PROPERTY; down() stops both servers and clears the properties. The private helpers play
 * the other account over plain HTTP (call, invite, bobAsks, status), tap inside dialog windows
 * (tapIn, waitIn) and build camera results carrying a QR bitmap (qrPicture). Most tests seed the
 * service before start(), so the first screens already reflect that data.
 */
package cloud.miridex.lume

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cloud.miridex.lume.standin.CloudStandIn
import cloud.miridex.lume.standin.HelioStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Pairing (B7), incoming links (A7), Lume Friends (H1–H7) and the app update (L1), from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LinksJobsTest {
    /**
     * JUnit 4 builds a new test instance per test method, so each test gets a fresh cloudStandIn
     * and agent with no state left over from other tests.
     */
    private val cloudStandIn = CloudStandIn()
    private val agent = HelioStandIn()
    /**
     * A getter rather than a stored value, so it always returns the application Robolectric
     * created for the current test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Base URL returned by cloudStandIn.start(); every path in call() is appended to it.
     */
    private lateinit var base: String
    /**
     * Id of Ana's PC "Bureau", sent as device_id when inviting.
     */
    private lateinit var pcId: String
    /**
     * Host and port only, because the scheme is stripped before the address is passed to seedPc.
     */
    private lateinit var agentAddress: String

    @Before fun up() {
        Ui.noticeAnswered()
        // Activities get a display (Activity.getDisplay, read by the session's device profile).
        System.setProperty("robolectric.createActivityContexts", "true")
        // Ana can only host and Bob can only join, which is why H1 expects Ana's hub to offer
        // inviting but not joining by code.
        cloudStandIn.seedAccount("ana@example.test", "s3cret", mapOf("friends_host" to true))
        cloudStandIn.seedAccount("bob@example.test", "s3cret", mapOf("friends_guest" to true))
        // The agent is started before seedPc because the seeded PC records the agent's address.
        agentAddress = agent.start().removePrefix("http://")
        pcId = cloudStandIn.seedPc("ana@example.test", "Bureau", agentAddress)
        base = cloudStandIn.start()
        // Set last, once the service is listening, and before any CloudClient or activity is
        // created in a test.
        System.setProperty(API_BASE_PROPERTY, base)
    }

    /**
     * Clears both properties so a later test class does not inherit this service URL or
     * activity-context setting.
     */
    @After fun down() {
        cloudStandIn.stop()
        agent.stop()
        System.clearProperty(API_BASE_PROPERTY)
        System.clearProperty("robolectric.createActivityContexts")
    }

    /** The other side of a Friends invite, as that account's own app would call the service. */
    private fun call(email: String, method: String, path: String, body: JSONObject? = null): JSONObject {
        // Opens a new connection for each request and adds the Bearer header only when a token is
        // given.
        fun send(method: String, path: String, body: JSONObject?, jwt: String?): JSONObject {
            val c = URL(base + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            jwt?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            // The body is written only when present; setting doOutput lets the connection send it.
            if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
            // Reading responseCode sends the request; any non-2xx status fails the test with the
            // path and the code in the message.
            assertTrue("$path → ${c.responseCode}", c.responseCode in 200..299)
            // Every answer is parsed as a JSON object, so an empty or non-object body throws here.
            return JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        }
        // Logs in again on every call, with the password shared by all seeded accounts, so each
        // call costs two requests and no token is kept.
        val jwt = send("POST", "/v1/auth/login", JSONObject().put("email", email).put("password", "s3cret"), null).getString("jwt")
        return send(method, path, body, jwt)
    }

    /** Ana invites to explorer.exe on her PC with gamepad, keyboard and mouse; the code comes back. */
    private fun invite(): JSONObject = call("ana@example.test", "POST", "/v1/friends/invites", JSONObject()
        .put("device_id", pcId).put("duration_secs", 3600)
        .put("permissions", FriendPermissions(keyboard = true, mouse = true, allowedTargets = listOf("explorer.exe")).toJson()))

    /** Bob claims the code and asks to join; the invite then waits for Ana. */
    private fun bobAsks(created: JSONObject): String {
        // The claim answer carries the invite id that accept, status and approve use afterwards.
        val id = call("bob@example.test", "POST", "/v1/friends/claim", JSONObject().put("code", created.getString("code"))).getString("id")
        call("bob@example.test", "POST", "/v1/friends/invites/$id/accept")
        return id
    }

    /**
     * The tests read "status" and "permissions" from this answer, using whichever account's token
     * is given.
     */
    private fun status(email: String, id: String) = call(email, "GET", "/v1/friends/invites/$id")

    /**
     * Every check on a Friends or update window goes through this, with shownOnly = false.
     */
    private fun panelTexts(panel: View) = Ui.texts(panel, shownOnly = false)

    /**
     * Uses a substring match, so a fixed prefix such as "Code valable jusqu’à" matches the full
     * line.
     */
    private fun waitIn(activity: MainActivity, panel: View, text: String) =
        Ui.waitUntil(activity, "« $text » attendu") { panelTexts(panel).any { it.contains(text) } }

    /** Ui.tap for the Friends windows, which are dialogs over the activity. */
    private fun tapIn(panel: View, label: String) {
        // Depth-first search in child order that returns the first match; INVISIBLE and GONE views
        // are skipped together with their whole subtree.
        fun find(view: View): View? = when {
            view.visibility != View.VISIBLE -> null
            // The match is exact, so a row with two lines must be named with its "\n", for example
            // "Explorateur Windows\nexplorer.exe".
            view is TextView && view.text.toString() == label -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        (find(panel) ?: throw AssertionError("« $label » absent : ${panelTexts(panel)}")).performClick()
        // Runs the main-looper work the click posted before the test takes its next step.
        ShadowLooper.idleMainLooper()
    }

    /**
     * With email = null the activity starts signed out, and the wait for the PC list is skipped as
     * well.
     */
    private fun start(link: String? = null, email: String? = "ana@example.test"): MainActivity {
        // Signs in through CloudClient before the activity exists, so the activity starts already
        // signed in.
        if (email != null) runBlocking { CloudClient(app).login(email, "s3cret") }
        val intent = Intent(app, MainActivity::class.java)
        // Sets ACTION_VIEW and the URI, as a tapped link would deliver them at launch.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The bootstrap panel going GONE is taken as the sign that the first screen has loaded.
        if (email != null) Ui.waitUntil(activity, "liste des PC") { activity.bootstrapPanel.visibility == View.GONE }
        return activity
    }

    /**
     * Throws ClassCastException if the newest dialog is not an android.app.AlertDialog.
     */
    private fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * which is one of the DialogInterface.BUTTON_* constants; the looper is idled so the button's
     * listener finishes.
     */
    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun qrPicture(text: String): Intent {
        // 200×200 module matrix; each true cell becomes a black pixel and each false cell a white
        // one.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (y in 0 until 200) for (x in 0 until 200) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        // Put under "data", where a camera capture started without an output URI returns its small
        // bitmap.
        return Intent().putExtra("data", bitmap)
    }

    @Test fun B7_pairsWithATypedCodeThenWithAQr() {
        val activity = start()
        val typed = cloudStandIn.seedPairingCode("Salon", "127.0.0.1:9877")
        Ui.tap(activity, "Appairer un autre PC")
        Ui.tap(activity, "Saisir le code")
        // The code is lowercased, split into groups of four and given a leading space, for example
        // " abcd 2345"; the form is expected to accept this and normalise it.
        activity.pairingPanel.codeInput.setText(" " + typed.lowercase().chunked(4).joinToString(" "))
        Ui.tap(activity, "Valider")
        Ui.waitForText(activity, "PC associé")
        Ui.tap(activity, "Voir mes PC")
        // Passes only when the newly paired PC appears by name in activity.devices.
        Ui.waitUntil(activity, "le PC associé dans Mes PC") { activity.devices.any { it.name == "Salon" } }

        val scanned = cloudStandIn.seedPairingCode("Cuisine", "127.0.0.1:9878")
        Ui.tap(activity, "Appairer un autre PC")
        // The permission is granted first, so tapping the scan button starts the capture rather
        // than a permission request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        Ui.tap(activity, "Scanner le QR code")
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, qrPicture("lume://pair?code=$scanned"))
        assertEquals(scanned, activity.pairingPanel.codeInput.text.toString())
        Ui.tap(activity, "Valider")
        Ui.waitForText(activity, "PC associé")
    }

    @Test fun A7_aPairingLinkAtStartPrefillsTheForm() {
        val code = cloudStandIn.seedPairingCode("Salon", "127.0.0.1:9877")
        // The code is lowercased in the link, but the form is expected to show it exactly as it
        // was seeded.
        val activity = start("https://app.links-host.example/pair-pc?code=${code.lowercase()}")
        val dialog = latestAlert()
        assertTrue(dialog.isShowing)
        // The positive button opens the pairing form, which is expected to be visible and filled
        // in.
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, activity.pairingPanel.visibility)
        assertEquals(code, activity.pairingPanel.codeInput.text.toString())
    }

    @Test fun aLinkWhileSignedOutWaitsForSignIn() {
        val code = cloudStandIn.seedPairingCode("Salon", "127.0.0.1:9877")
        // Started signed out, so the link has to wait until the user signs in.
        val activity = start("lume://pair?code=$code", email = null)
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE)
        Ui.waitForText(activity, "Connecte-toi pour retrouver le lien en attente.")
        Ui.tap(activity, "Suivant")
        activity.binding.emailInput.setText("ana@example.test")
        activity.passwordInput.setText("s3cret")
        Ui.tap(activity, "Se connecter")
        // After sign-in, the pending link is expected to be offered again in a new alert.
        Ui.waitUntil(activity, "le lien présenté après la connexion") { latestAlert().isShowing }
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(code, activity.pairingPanel.codeInput.text.toString())
    }

    @Test fun aFriendsLinkWhileRunningOpensTheCodeForm() {
        val code = invite().getString("code")
        // Bob is signed in without a link in the launch intent; the link arrives later through
        // newIntent.
        runBlocking { CloudClient(app).login("bob@example.test", "s3cret") }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        Ui.waitUntil(activity, "l’accueil") { activity.bootstrapPanel.visibility == View.GONE }
        // The code sits inside the URL fragment, "#/friends?code=", rather than in the query.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.links-host.example/#/friends?code=$code")))
        val dialog = latestAlert()
        assertEquals("Invitation Lume Friends", shadowOf(dialog).title)
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        waitIn(activity, activity.friendsGuest.panel, "Rejoindre un ami")
        // pairingCodeInput is nullable; if it were null, toString() would give "null" and the
        // assertion would fail.
        assertEquals(code, activity.pairingCodeInput?.text.toString())
    }

    @Test fun H1_friendsOpensTheHubTheAccountAllows() {
        val activity = start()
        Ui.tap(activity, "Lume Friends")
        val hub = activity.friendsGuest.panel
        waitIn(activity, hub, "Inviter depuis mon PC")
        assertTrue(panelTexts(hub).contains("Gérer mes invitations"))
        // Ana's account only has friends_host, so the join entry must not be shown.
        assertFalse(panelTexts(hub).contains("Rejoindre avec un code"))
    }

    @Test fun H2_inviteAFriendToARunningApp() {
        val activity = start()
        Ui.tap(activity, "Lume Friends")
        waitIn(activity, activity.friendsGuest.panel, "Inviter depuis mon PC")
        tapIn(activity.friendsGuest.panel, "Inviter depuis mon PC")
        val host = activity.friendsHost.panel
        waitIn(activity, host, "Choisir le PC hôte")
        tapIn(host, "Bureau")
        waitIn(activity, host, "explorer.exe")
        tapIn(host, "Explorateur Windows\nexplorer.exe")
        tapIn(host, "Créer le code")
        waitIn(activity, host, "Code valable jusqu’à")
        // single() fails if zero or several texts match; the class allows 8 characters from digits
        // and A–Z except I, L, O and U.
        val code = panelTexts(host).single { it.matches(Regex("[0-9A-HJKMNP-TV-Z]{8}")) }
        tapIn(host, "Partager")
        // The share starts asynchronously, so the test waits until an activity has been started.
        Ui.waitUntil(activity, "le partage") { shadowOf(activity).peekNextStartedActivity() != null }
        // The started activity is expected to be a chooser whose EXTRA_INTENT wraps the actual
        // share intent.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://invite.example/#/friends?code=$code", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun H3_reviewMySharesAndOne() {
        // The invite is created through the API before launch, so the first listing already
        // contains it.
        invite()
        val activity = start()
        Ui.tap(activity, "Lume Friends")
        waitIn(activity, activity.friendsGuest.panel, "Gérer mes invitations")
        tapIn(activity.friendsGuest.panel, "Gérer mes invitations")
        val host = activity.friendsHost.panel
        waitIn(activity, host, "Mes partages")
        waitIn(activity, host, "Invitation non réclamée · Bureau")
        tapIn(host, "Invitation non réclamée · Bureau\nCode à transmettre")
        waitIn(activity, host, "Gérer cet accès")
        assertTrue(panelTexts(host).contains("Arrêter cet accès"))
    }

    private fun openRequest(activity: MainActivity): View {
        // The hub shows what the account's rights allow; they arrive after the PC list.
        Ui.waitUntil(activity, "droits du compte") { activity.accountCapabilities.friendsHost }
        Ui.tap(activity, "Lume Friends")
        waitIn(activity, activity.friendsGuest.panel, "Gérer mes invitations")
        tapIn(activity.friendsGuest.panel, "Gérer mes invitations")
        val host = activity.friendsHost.panel
        waitIn(activity, host, "bob · Bureau")
        tapIn(host, "bob · Bureau\nAccord de l’hôte attendu")
        return host
    }

    @Test fun H4_approveARequestWithFewerRights() {
        // The invite grants keyboard, mouse and explorer.exe; Bob's request then waits for Ana.
        val id = bobAsks(invite())
        val activity = start()
        val host = openRequest(activity)
        tapIn(host, "Examiner les droits")
        // Tapping "Clavier : oui" removes the keyboard right, so Ana approves less than the invite
        // offered.
        tapIn(host, "Clavier : oui")
        tapIn(host, "Autoriser ces droits")
        waitIn(activity, host, "Décision enregistrée par le service")
        val approved = status("ana@example.test", id)
        assertEquals("approved", approved.getString("status"))
        // The service must have stored the reduced rights, not the ones the invite offered.
        assertFalse(approved.getJSONObject("permissions").getBoolean("keyboard"))
    }

    @Test fun H5_refuseARequest() {
        val id = bobAsks(invite())
        val activity = start()
        val host = openRequest(activity)
        tapIn(host, "Refuser la demande")
        // Refusing shows a confirmation step first, offering to keep the access.
        assertTrue(panelTexts(host).contains("Conserver l’accès"))
        tapIn(host, "Confirmer le refus")
        waitIn(activity, host, "Fermeture ciblée demandée")
        assertEquals("refused", status("ana@example.test", id).getString("status"))
    }

    @Test fun H6_joinWithAScannedCodeThenTheHostDecides() {
        val created = invite()
        val activity = start(email = "bob@example.test")
        // Both the camera feature and the CAMERA permission are set before the scan button is
        // tapped.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        Ui.tap(activity, "Lume Friends")
        val guest = activity.friendsGuest.panel
        waitIn(activity, guest, "Rejoindre avec un code")
        tapIn(guest, "Rejoindre avec un code")
        tapIn(guest, "Scanner le QR")
        val capture = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK,
            qrPicture("https://invite.example/#/friends?code=${created.getString("code")}"))
        tapIn(guest, "Vérifier l’invitation")
        waitIn(activity, guest, "Demander à rejoindre")
        tapIn(guest, "Demander à rejoindre")
        waitIn(activity, guest, "Ton ami doit accepter")
        // The invite answer contains both "code" and an "invite" object holding the id and the
        // permissions.
        val id = created.getJSONObject("invite").getString("id")
        // Ana approves with exactly the rights the invite offered, acting outside the app.
        call("ana@example.test", "POST", "/v1/friends/invites/$id/approve",
            JSONObject().put("permissions", created.getJSONObject("invite").getJSONObject("permissions")))
        // Lets main-looper work scheduled within the next two seconds run, so the guest screen can
        // react to the approval.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitIn(activity, guest, "Rejoindre · explorer.exe")
    }

    @Test fun H7_openTheFriendsAppWithTheGrantedRights() {
        val created = invite()
        val id = bobAsks(created)
        // Approves with mouse and explorer.exe only, which is less than the invite offered.
        call("ana@example.test", "POST", "/v1/friends/invites/$id/approve", JSONObject().put("permissions",
            FriendPermissions(mouse = true, allowedTargets = listOf("explorer.exe")).toJson()))
        val activity = start(email = "bob@example.test")
        Ui.tap(activity, "Lume Friends")
        val guest = activity.friendsGuest.panel
        waitIn(activity, guest, "Mes invitations")
        tapIn(guest, "Mes invitations")
        waitIn(activity, guest, "ana · Bureau")
        tapIn(guest, "ana · Bureau\nAccès autorisé par l’hôte")
        waitIn(activity, guest, "Rejoindre · explorer.exe")
        tapIn(guest, "Rejoindre · explorer.exe")
        // Waits until the session is connected and has a session id, not merely until it has
        // started.
        Ui.waitUntil(activity, "la session de l’ami") { activity.session?.estConnectee() == true && activity.sessionId != null }
        // Throws ClassCastException if a friend session used any other ConnectionTarget.
        val target = activity.target as ConnectionTarget.RelayTicket
        assertEquals("explorer.exe", target.friendTarget)
        assertEquals(id, activity.activeFriendInviteId)
        assertEquals(FriendPermissions(mouse = true, allowedTargets = listOf("explorer.exe")), activity.activeFriendPermissions)
        // Joining is expected to move the invite from approved to active on the service.
        assertEquals("active", status("bob@example.test", id).getString("status"))
    }

    /**
     * Signature(String) reads its argument as hex characters; the installed build and the
     * candidate use the same one, so they count as signed alike.
     */
    private fun signedBy(certificate: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }

    /**
     * The installed build is signed with "c0ffee"; the release announced has the next version code, and the device's
     * package parser reads the downloaded file as that version of this package, signed alike.
     */
    private fun seedNextRelease(sha256: String? = null): Long {
        val pm = shadowOf(app.packageManager)
        // Changes the installed package's record directly, so getPackageInfo reports this signer
        // afterwards.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("c0ffee")
        pm.setCanRequestPackageInstalls(true)
        // The announced version is the installed one plus one, for example 1 → 2.
        val next = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode + 1
        val cache = app.cacheDir
        val candidate = PackageInfo().apply { packageName = app.packageName; longVersionCode = next; signingInfo = signedBy("c0ffee") }
        // The package bytes are just this text; L1 reads the installed-over file back and compares
        // it with it.
        val apk = "lume-android-$next".toByteArray()
        // When it runs, it maps each cache file named lume-update-… to candidate; files created
        // after that point are not mapped.
        val parsed = { cache.listFiles().orEmpty().filter { it.name.startsWith("lume-update-") }.forEach { pm.setPackageArchiveInfo(it.path, candidate) } }
        // Without sha256 the overload that takes no digest is used; otherwise the given digest is
        // passed along with the lambda.
        if (sha256 == null) cloudStandIn.seedRelease(next, "9.9.9", apk, beforeDownload = parsed)
        else cloudStandIn.seedRelease(next, "9.9.9", apk, sha256, parsed)
        return next
    }

    private fun openUpdate(activity: MainActivity): View {
        Ui.tap(activity, "Mes PC")
        Ui.tap(activity, "Mise à jour")
        // Assumes the update window is the newest dialog and returns its root view for tapIn and
        // waitIn.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test fun L1_checkDownloadAndHandTheVerifiedPackageToTheInstaller() {
        val next = seedNextRelease()
        val activity = start()
        val update = openUpdate(activity)
        waitIn(activity, update, "Version 9.9.9 disponible.")
        tapIn(update, "Télécharger")
        waitIn(activity, update, "Version 9.9.9 prête à installer.")
        tapIn(update, "Installer")
        waitIn(activity, update, "Installateur Android ouvert.")
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer receives a content URI under the updates authority and path, never a file
        // path.
        assertEquals("content://cloud.miridex.lume.updates/updates/", installer.data.toString().substringBefore("lume-update-"))
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The last path segment names a file in cacheDir whose content is the bytes seeded for
        // this version.
        assertEquals("lume-android-$next", File(app.cacheDir, installer.data!!.lastPathSegment!!).readText())
    }

    // ---- Rules and error paths ----

    @Test fun pairingRefusesAnUnknownThenAUsedCodeAndKeepsIt() {
        val used = cloudStandIn.seedPairingCode("Salon", "127.0.0.1:9877")
        // The code is claimed through the API first, so it is already used by the time the form
        // submits it.
        runBlocking { CloudClient(app).apply { login("ana@example.test", "s3cret") }.claimPairing(used, "") }
        val activity = start()
        Ui.tap(activity, "Appairer un autre PC")
        Ui.tap(activity, "Saisir le code")
        // A well-formed code that was never seeded, so the service is expected to answer not
        // found.
        activity.pairingPanel.codeInput.setText("ZZZZ2222")
        Ui.tap(activity, "Valider")
        Ui.waitForText(activity, "Impossible d’associer cet appareil : élément introuvable")
        // A definite not-found answer must not show the note about a request that may have been
        // sent.
        assertFalse(Ui.texts(activity).any { it.contains("Si la demande a pu partir") })
        activity.pairingPanel.codeInput.setText(used)
        Ui.tap(activity, "Valider")
        Ui.waitForText(activity, "la demande a changé entre-temps")
        // After the refusal the code stays in the field so the user can check it.
        assertEquals(used, activity.pairingPanel.codeInput.text.toString())
    }

    @Test fun linksMalformedAreIgnoredAndExpiredOnesAnnounced() {
        val code = cloudStandIn.seedPairingCode("Salon", "127.0.0.1:9877")
        // Launched signed out with no link, so any dialog after this point comes from newIntent.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val before = ShadowDialog.getLatestDialog()
        // Three rejected forms: an extra query parameter, user info before the host, and a
        // three-character code.
        for (bad in listOf("lume://pair?code=$code&x=1", "https://eve@app.links-host.example/pair-pc?code=$code", "lume://pair?code=ABC")) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(bad)))
        }
        // Compared by identity: no new dialog was opened for any of the three links.
        assertTrue(ShadowDialog.getLatestDialog() === before)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lume://pair?code=$code")))
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE) // "Se connecter": kept until sign-in
        // Advances the main looper by six minutes; the test expects a pending link that old to be
        // dropped.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES)
        // Pausing and resuming is what brings the expiry message up.
        controller.pause().resume()
        assertEquals("Lien expiré. Rouvre le lien pour recommencer.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun friendsCodeMustHave8CharactersAndAnUnknownOneIsReported() {
        val activity = start(email = "bob@example.test")
        Ui.tap(activity, "Lume Friends")
        val guest = activity.friendsGuest.panel
        waitIn(activity, guest, "Rejoindre avec un code")
        tapIn(guest, "Rejoindre avec un code")
        val entry = activity.pairingCodeInput!!
        // Seven code characters plus a dash, so the length check fails before any request is made.
        entry.setText("ABCD-EFG")
        tapIn(guest, "Vérifier l’invitation")
        assertEquals("Utilise les 8 caractères du code Friends.", entry.error)
        // Without its dash and space this is eight characters, so it passes the length check and
        // the service reports it unknown.
        entry.setText("abcd-efg 2")
        tapIn(guest, "Vérifier l’invitation")
        waitIn(activity, guest, "Invitation introuvable, expirée ou service indisponible.")
    }

    @Test fun friendsWithoutRightsSaysSo() {
        // Seeded without a rights map, so this account has neither friends_host nor friends_guest.
        cloudStandIn.seedAccount("eve@example.test", "s3cret")
        val activity = start(email = "eve@example.test")
        Ui.tap(activity, "Mes PC")
        Ui.tap(activity, "Lume Friends")
        val hub = activity.friendsGuest.panel
        waitIn(activity, hub, "Friends n’est pas disponible pour ce compte.")
        assertFalse(panelTexts(hub).any { it.startsWith("Inviter") || it.startsWith("Rejoindre") })
    }

    @Test fun updateSameVersionWrongSha256AndNoInstallRight() {
        // With this digest the download is expected to be refused, and the partial file must not
        // stay in the cache.
        val next = seedNextRelease(sha256 = "0".repeat(64))
        val activity = start()
        var update = openUpdate(activity)
        waitIn(activity, update, "Version 9.9.9 disponible.")
        tapIn(update, "Télécharger")
        waitIn(activity, update, "Téléchargement incomplet ou paquet non compatible")
        tapIn(update, "Fermer")
        assertTrue(app.cacheDir.listFiles().orEmpty().none { it.name.startsWith("lume-update-") })

        // Re-seeds with no digest, then withdraws the install permission, so the failure happens
        // at the install step.
        seedNextRelease()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        update = openUpdate(activity)
        waitIn(activity, update, "Version 9.9.9 disponible.")
        tapIn(update, "Télécharger")
        waitIn(activity, update, "prête à installer.")
        tapIn(update, "Installer")
        waitIn(activity, update, "Vérifie l’autorisation d’installation.")
        tapIn(update, "Fermer")

        // Announces the installed version itself (next - 1), so the check reports that the app is
        // up to date.
        cloudStandIn.seedRelease(next - 1, "0.1.0", ByteArray(1))
        update = openUpdate(activity)
        waitIn(activity, update, "Lume est à jour sur cet appareil.")
    }

    @Test fun updateDuringASessionAsksFirstAndKeepsTheSession() {
        seedNextRelease()
        val activity = start()
        Ui.tap(activity, "Mes PC")
        Ui.tap(activity, "Choisir ce PC")
        Ui.tap(activity, "Ouvrir le bureau")
        // Opens a real session with the agent behind PC "Bureau" before the update starts.
        Ui.waitUntil(activity, "session connectée") { activity.session?.estConnectee() == true }
        activity.menuPill.performClick()
        Ui.tap(activity, "Aide et diagnostics")
        // Returns to the account screens while the session stays open; the final assertions check
        // that it is still connected.
        Ui.tap(activity, "Retour au compte")
        Ui.tap(activity, "Mise à jour")
        val update = ShadowDialog.getLatestDialog().window!!.decorView
        waitIn(activity, update, "Version 9.9.9 disponible.")
        tapIn(update, "Télécharger")
        waitIn(activity, update, "prête à installer.")
        tapIn(update, "Installer")
        val question = latestAlert()
        assertEquals("Fermer la connexion pour installer ?", shadowOf(question).title)
        // The negative button has focus by default, so the default answer keeps the session.
        assertTrue(question.getButton(DialogInterface.BUTTON_NEGATIVE).isFocused)
        press(question, DialogInterface.BUTTON_NEGATIVE)
        waitIn(activity, update, "Session conservée. Installation non lancée.")
        assertTrue(activity.session?.estConnectee() == true)
        // Refusing must not start the installer.
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }
}
