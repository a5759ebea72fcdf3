/*
 * Builds the connection target for a device: it refuses cached inventory, takes the relay server
 * name from the host of the device's relay URL, and prefers a freshly minted client ticket,
 * falling back to the stored relay token.
 */
package cloud.miridex.lume

import java.net.URL
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CloudClient.connectionTargetBody(device: CloudDevice): ConnectionTarget {
    if (device.inventoryCached) {
        throw CloudException("Actualise Mes PC avant de te connecter.")
    }
    val relayServerName = runCatching { URL(device.relayUrl).host }
        .getOrNull()
        ?.takeIf(String::isNotEmpty)
        ?: "relay.service.example"
    return try {
        ConnectionTarget.RelayTicket(
            device.id,
            mintClientTicket(device.id),
            relayServerName,
        )
    } catch (error: Exception) {
        // Rethrown so that coroutine cancellation is not swallowed by the fallback.
        if (error is CancellationException) throw error
        // Fall back to the device's stored relay token when a ticket cannot be minted.
        device.relayToken?.takeIf(String::isNotEmpty)?.let { legacyToken ->
            return ConnectionTarget.Relay(legacyToken, relayServerName)
        }
        throw error
    }
}
