/*
 * Describes one fleet device, with its relay URL, online state, optional client link, kind and
 * wake-on-LAN flags.
 */
package cloud.miridex.lume

data class ProDevice(
    val id: String,
    val name: String,
    val relayUrl: String,
    val online: Boolean,
    val clientId: String? = null,
    val kind: ProDeviceKind,
    val hypervisor: String? = null,
    val notes: String? = null,
    val wolSite: String? = null,
    val wolConfigured: Boolean = false,
    val wolBridge: Boolean = false,
    val wolBridgeReady: Boolean = false,
    val wakeAvailable: Boolean = false,
) {
    /**
     * This is false only for UNSUPPORTED, so both PC and VM pass, and any unrecognised wire kind
     * blocks media.
     */
    val canOpenMedia: Boolean
        get() = kind != ProDeviceKind.UNSUPPORTED
}
