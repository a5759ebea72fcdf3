/*
 * One device from the account inventory, as parseCloudDevices builds it; wakeStatusLabel reads
 * these flags in order, so inventoryCached outranks online, and the parser never sets it.
 */
package cloud.miridex.lume

data class CloudDevice(
    val id: String,
    val name: String,
    val relayUrl: String,
    val relayToken: String?,
    val online: Boolean,
    val wakeFeatureAdvertised: Boolean = false,
    val wakeConfigured: Boolean = false,
    val wakeAvailable: Boolean = false,
    val wakeLocalAvailable: Boolean = false,
    val wakeStatus: String = "unavailable",
    val deviceKind: CloudDeviceKind = CloudDeviceKind.HELIO,
    val inventoryCached: Boolean = false,
)
