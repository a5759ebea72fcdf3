/*
 * Checks start-up rules without a device or network: BootstrapState's slow notice and ticket
 * ownership under a clock moved by hand, failure texts chosen by failure kind and status, and
 * loadNativeInventory stopping after a failed device read.
 */
package cloud.miridex.lume

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A1: the rules the start-up barrier and the inventory load rest on. */
class StartUpRulesTest {
    @Test
    fun slowNoticeComesOnceAfterFourSecondsAndOnlyForTheCurrentTicket() {
        var now = 0L
        // The lambda reads now on each call, so assigning now below moves the clock without
        // waiting.
        val state = BootstrapState { now }
        val first = state.begin()
        // 3 999 ms is under the 4 000 ms threshold; the notice comes at 4 000, and only once per
        // ticket.
        now = 3_999L
        assertFalse(state.markSlow(first))
        now = 4_000L
        assertTrue(state.markSlow(first))
        assertFalse(state.markSlow(first))
        // A new begin takes ownership from the first ticket: finishing the old one is refused,
        // while the new one succeeds.
        val second = state.begin()
        assertFalse(state.owns(first))
        assertFalse(state.finish(first))
        assertTrue(state.finish(second))
        val third = state.begin()
        state.cancel()
        assertFalse(state.owns(third))
    }

    @Test
    fun failureTextsFollowTheKindOfFailure() {
        // Status 401 counts as rejected sign-in; 403 does not, and gets the access-denied text.
        assertTrue(inventoryAuthenticationRejected(CloudException("expirée", 401)))
        assertFalse(inventoryAuthenticationRejected(CloudException("refusé", 403)))
        assertEquals(
            "L’accès à la liste est refusé. Vérifie les droits du compte ou contacte le support.",
            inventoryFailureMessage(CloudException("refusé", 403)),
        )
        assertEquals("Impossible de joindre le service. Vérifie le réseau, puis réessaie.", inventoryFailureMessage(IOException()))
        assertEquals(
            "Le service est temporairement indisponible. Réessaie dans un instant.",
            inventoryFailureMessage(CloudException("panne", 503)),
        )
        assertEquals("La liste n’a pas pu être lue. Réessaie ou consulte l’aide.", inventoryFailureMessage(CloudException("?")))
    }

    @Test
    fun failedDeviceReadPublishesNothingElse() = runBlocking {
        val published = mutableListOf<String>()
        // Never completed, so the call returns only if it stops waiting on these readers once the
        // device read throws.
        val never = CompletableDeferred<Unit>()
        loadNativeInventory(
            readDevices = { throw CloudException("refusé", 403) },
            readBeacons = { never.await(); WakeBeaconInventory.unavailable() },
            readCapabilities = { never.await(); AccountCapabilities() },
            publishDevices = { published += "devices:" + it.isFailure },
            publishBeacons = { published += "beacons" },
            publishCapabilities = { published += "capabilities" },
        )
        assertEquals(listOf("devices:true"), published)
    }
}
