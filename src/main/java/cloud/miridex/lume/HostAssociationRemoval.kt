/*
 * Revokes a host link only if discovery lists that id as a HELIO device. Otherwise it reports the
 * link as already absent without calling revoke.
 */
package cloud.miridex.lume

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun removeHostAssociation(
    hostId: String,
    discover: suspend () -> List<CloudDevice>,
    revoke: suspend (String) -> Unit,
): AssociationRemovalResult {
    val devices = discover()
    // Stops here if the coroutine was cancelled during discovery, so revoke never runs on a stale
    // result.
    currentCoroutineContext().ensureActive()
    val remoteHost = devices.any { device ->
        device.id == hostId && device.deviceKind == CloudDeviceKind.HELIO
    }
    if (!remoteHost) return AssociationRemovalResult.ALREADY_ABSENT
    revoke(hostId)
    return AssociationRemovalResult.REMOVED
}
