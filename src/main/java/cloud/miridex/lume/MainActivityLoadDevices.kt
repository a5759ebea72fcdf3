/*
 * Suspending wrappers that fetch discovered cloud devices and the wake beacon inventory from
 * cloud.
 */
package cloud.miridex.lume

private suspend fun MainActivity.loadDevices(): List<CloudDevice> {
    return cloud.discover()
}

internal suspend fun MainActivity.loadWakeBeacons(): WakeBeaconInventory {
    return cloud.listWakeBeacons()
}
