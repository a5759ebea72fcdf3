package cloud.miridex.lume

/** Reading is pure: corrupt data is an explicit failure, never a write. */
internal data class DeviceDefaultsRead(
    val value: DeviceDefaults,
    val customized: Boolean,
    val invalid: Boolean,
)
