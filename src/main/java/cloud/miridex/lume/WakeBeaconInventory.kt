/*
 * Beacon list paired with a flag saying whether the inventory was obtained.
 */
package cloud.miridex.lume

data class WakeBeaconInventory(
    val available: Boolean,
    val beacons: List<WakeBeacon> = emptyList(),
) {
    companion object {
        /**
         * Its list is empty too, so only available tells it apart from an empty inventory.
         */
        fun unavailable(): WakeBeaconInventory = WakeBeaconInventory(available = false)
        fun available(beacons: List<WakeBeacon>): WakeBeaconInventory =
            WakeBeaconInventory(available = true, beacons = beacons)
    }
}
