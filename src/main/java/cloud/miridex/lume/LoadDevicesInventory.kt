package cloud.miridex.lume

/**
 * Supplies the PC inventory read as the first loader given to loadNativeInventory. Failures reach
 * the loader unchanged.
 */
class LoadDevicesInventory(private val activity: MainActivity) : suspend () -> List<CloudDevice> {
    override suspend operator fun invoke(): List<CloudDevice> =
        activity.discoverDevices()
}
