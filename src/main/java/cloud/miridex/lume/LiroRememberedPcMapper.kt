package cloud.miridex.lume

/**
 * The direct address remembered for a PC, when its inventory entry carries one.
 */
internal object LiroRememberedPcMapper {
    class Params(val natural: String?)
    class Remembered(val params: Params?)

    /** Null for an entry that is not a live Helio PC or has no address. */
    fun remembered(host: CloudDevice): Remembered? =
        host.relayUrl.trim().takeIf {
            it.isNotEmpty() && host.deviceKind == CloudDeviceKind.HELIO && !host.inventoryCached
        }?.let { Remembered(Params(it)) }
}
