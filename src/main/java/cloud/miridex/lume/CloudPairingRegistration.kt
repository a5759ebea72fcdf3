/*
 * Pairing result from parseCloudPairingRegistration; an empty device_kind reads as HELIO.
 */
package cloud.miridex.lume

internal data class CloudPairingRegistration(
    val deviceId: String,
    val relayUrl: String,
    val deviceKind: CloudDeviceKind,
)
