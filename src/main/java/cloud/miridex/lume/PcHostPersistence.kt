package cloud.miridex.lume

/**
 * Key of the profile kept for one PC reached at one address.
 */
internal object PcHostPersistence {
    /** Null when the address is blank; the address is compared without case or spaces. */
    fun targetProfileKey(host: CloudDevice, server: String): String? =
        server.trim().lowercase().takeIf { it.isNotEmpty() }?.let { "${host.id}@$it" }
}
