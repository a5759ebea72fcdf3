package cloud.miridex.lume

import android.content.Context
import cloud.miridex.lume.standin.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
/** A1, A2, A4: the account client against the cloud stand-in, its error paths and session keeping. */
class CloudClientStandInTest {
    private val standIn = CloudStandIn()
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun up() {
        // The account is seeded with a mixed-case e-mail but logged into in lower case, so the
        // tests expect e-mails to match without regard to case. The map sets the flags that
        // accountCapabilities reports.
        standIn.seedAccount("Ana@Example.test", "s3cret", mapOf("friends_host" to true, "wol_available" to true))
        standIn.seedPc("ana@example.test", "Bureau", "127.0.0.1:9876")
        standIn.seedPc("ana@example.test", "Salon", "127.0.0.1:9877", online = false)
        standIn.seedWakeBeacon("ana@example.test", "Box")
        standIn.seedAccount("bob@example.test", "other")
        System.setProperty(API_BASE_PROPERTY, standIn.start())
    }

    @After fun down() {
        standIn.stop()
        System.clearProperty(API_BASE_PROPERTY)
    }

    @Test fun wrongPassword() = runBlocking {
        val cloud = CloudClient(app)
        val e = runCatching { cloud.login("ana@example.test", "nope") }.exceptionOrNull()
        assertTrue(e is CloudException)
        // A wrong password must surface as a CloudException carrying the HTTP status, and neither
        // form of isLoggedIn may turn true.
        assertEquals(401, (e as CloudException).status)
        assertFalse(cloud.isLoggedIn)
        assertFalse(cloud.isLoggedIn())
        val text = MessageErreur.pour(app, e, "te connecter")
        assertTrue(text.startsWith("Impossible de te connecter : e-mail ou mot de passe"))
    }

    @Test fun loginLoadRestartLogout() = runBlocking {
        val cloud = CloudClient(app)
        // The spaces around the e-mail are expected to be trimmed: the stored email is compared
        // below without them.
        cloud.login(" ana@example.test ", "s3cret")
        assertTrue(cloud.isLoggedIn)
        assertTrue(cloud.isLoggedIn())
        assertEquals("ana@example.test" to 1L, cloud.takeIf { it.isLoggedIn }?.let { it.email to 1L })
        val devices = cloud.discover()
        assertEquals(listOf("Bureau", "Salon"), devices.map { it.name })
        assertEquals("http://127.0.0.1:9876", devices[0].relayUrl)
        assertTrue(devices[0].online); assertFalse(devices[1].online)
        assertEquals(CloudDeviceKind.HELIO, devices[0].deviceKind)
        assertEquals(listOf("Box"), cloud.listWakeBeacons().beacons.map { it.name })
        val caps = cloud.accountCapabilities()
        assertTrue(caps.friendsHost); assertTrue(caps.wolAvailable); assertFalse(caps.pro)

        // Setting lastDeviceId here lets the restarted client show that it was persisted along
        // with the session.
        cloud.lastDeviceId = devices[0].id
        // A restart reads the session back from the "lume" preferences.
        val restarted = CloudClient(app)
        assertTrue(restarted.isLoggedIn())
        assertEquals("ana@example.test", restarted.email)
        assertEquals(devices[0].id, restarted.lastDeviceId)
        assertEquals(2, restarted.discover().size)

        // The token is kept before logout so a raw request can prove that the server, not only the
        // client, dropped the session.
        val oldToken = restarted.jwt!!
        restarted.logoutFromCloud()
        assertFalse(restarted.isLoggedIn)
        assertEquals("", restarted.email)
        assertNull(restarted.lastDeviceId)
        // The server forgot the session too.
        val after = restarted.executeRaw("GET", restarted.apiBase + "/v1/devices", null, oldToken, null)
        assertEquals(401, after.status)
        val signedOut = runCatching { restarted.discover() }.exceptionOrNull() as CloudException
        assertEquals(401, signedOut.status)
        assertTrue(inventoryAuthenticationRejected(signedOut))
    }

    @Test fun expiredWithoutRefresh() = runBlocking {
        val cloud = CloudClient(app)
        cloud.login("bob@example.test", "other")
        // The second account has no seeded PCs or beacons, so both lists are empty rather than
        // failing.
        assertEquals(0, cloud.discover().size)
        assertFalse(cloud.listWakeBeacons().beacons.any())
        standIn.expireAccessTokens()
        val e = runCatching { cloud.discover() }.exceptionOrNull()
        assertEquals(401, (e as CloudException).status)
        // After a 401 without refresh, a local logout is still enough to leave the client signed
        // out.
        cloud.logout()
        assertFalse(cloud.isLoggedIn())
    }

    @Test fun expiredWithRefresh() = runBlocking {
        // The preference is written with commit, which is synchronous, before the client is built,
        // so the new CloudClient sees refresh enabled from the start.
        app.getSharedPreferences("lume", Context.MODE_PRIVATE).edit().putBoolean("session_refresh", true).commit()
        val cloud = CloudClient(app)
        cloud.login("ana@example.test", "s3cret")
        val first = cloud.jwt
        standIn.expireAccessTokens()
        // discover still succeeds after expiry only because the client obtained a new token, which
        // the next assertion shows by comparing jwt values.
        assertEquals(2, cloud.discover().size)
        assertNotEquals(first, cloud.jwt)
        assertTrue(cloud.isLoggedIn)
        // Remote logout revokes the refreshed session.
        cloud.logoutFromCloud()
        assertFalse(cloud.isLoggedIn)
    }
}
