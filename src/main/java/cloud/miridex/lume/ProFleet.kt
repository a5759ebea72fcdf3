/*
 * Bundles clients and devices with an optional cursor for fetching more.
 */
package cloud.miridex.lume

/**
 * The counts default to figures computed from devices alone, so three devices with two online give
 * 3 and 2 unless the caller passes other values.
 */
data class ProFleet(
    val clients: List<ProClient>,
    val devices: List<ProDevice>,
    val nextCursor: String? = null,
    val totalDevices: Int = devices.size,
    val onlineDevices: Int = devices.count { it.online },
    val vmDevices: Int = devices.count { it.kind == ProDeviceKind.VM },
)
