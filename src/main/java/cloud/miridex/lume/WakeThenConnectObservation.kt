package cloud.miridex.lume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.observeDevices(
    observationScope: CoroutineScope,
    token: Long
): List<CloudDevice> {
    val visibleDevices = cloud.discover()
    // Only publish the list while this connection attempt is still current.
    if (observationScope.isActive && connectionAttemptEpoch.accepts(token)) {
        devices = visibleDevices
    }
    // The discovered list is returned even when stale; only the shared devices field is guarded.
    return visibleDevices
}

internal suspend fun MainActivity.wakeDevice(target: String): WakeResult =
    cloud.wakeDevice(target)
