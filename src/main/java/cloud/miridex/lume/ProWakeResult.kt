package cloud.miridex.lume

/** Result of a wake request. */
data class ProWakeResult(
    val requestId: String,
    val bridgeDeviceId: String,
    val delivered: Boolean,
)
