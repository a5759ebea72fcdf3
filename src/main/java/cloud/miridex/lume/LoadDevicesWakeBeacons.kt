package cloud.miridex.lume

/**
 * Supplies the wake beacon read as the second loader given to loadNativeInventory. Failures reach
 * the loader unchanged.
 */
class LoadDevicesWakeBeacons(private val activity: MainActivity) : suspend () -> WakeBeaconInventory {
    override suspend operator fun invoke(): WakeBeaconInventory =
        activity.loadWakeBeacons()
}
