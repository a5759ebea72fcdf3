/*
 * Reads devices, wake beacons and account capabilities concurrently, and turns read errors into
 * user-facing messages. The beacon and capability reads start first in the background, then the
 * device read runs in the caller's coroutine. Devices are always published first, and the other
 * two results are published only after a successful device read.
 */
package cloud.miridex.lume

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Returns the outcome as a Result, but rethrows cancellation so that cancelling the scope still
 * stops the read.
 */
private suspend fun <T> inventoryResult(read: suspend () -> T): Result<T> = try {
    Result.success(read())
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Result.failure(error)
}

internal suspend fun loadNativeInventory(
    readDevices: suspend () -> List<CloudDevice>,
    readBeacons: suspend () -> WakeBeaconInventory,
    readCapabilities: suspend () -> AccountCapabilities,
    publishDevices: (Result<List<CloudDevice>>) -> Unit,
    publishBeacons: (Result<WakeBeaconInventory>) -> Unit,
    publishCapabilities: (Result<AccountCapabilities>) -> Unit,
): Unit = supervisorScope {
    // Started before the device read so that all three reads overlap.
    val beacons = async { inventoryResult(readBeacons) }
    val capabilities = async { inventoryResult(readCapabilities) }
    val devices = inventoryResult(readDevices)
    publishDevices(devices)

    // After a device failure, the other reads are cancelled and their results are never published.
    if (devices.isFailure) {
        beacons.cancel()
        capabilities.cancel()
    } else {
        // Each result is published as soon as its own read finishes, independently of the other.
        launch { publishBeacons(beacons.await()) }
        launch { publishCapabilities(capabilities.await()) }
    }
}

/**
 * A null error or any non-CloudException gives false.
 */
internal fun inventoryAuthenticationRejected(error: Throwable?): Boolean =
    (error as? CloudException)?.status == 401

/**
 * A 403 status is checked before IOException, and a 500..599 status after it, so a CloudException
 * is matched by status.
 */
internal fun inventoryFailureMessage(error: Throwable): String = when {
    (error as? CloudException)?.status == 403 ->
        "L’accès à la liste est refusé. Vérifie les droits du compte ou contacte le support."
    error is IOException ->
        "Impossible de joindre le service. Vérifie le réseau, puis réessaie."
    (error as? CloudException)?.status in 500..599 ->
        "Le service est temporairement indisponible. Réessaie dans un instant."
    else -> "La liste n’a pas pu être lue. Réessaie ou consulte l’aide."
}
