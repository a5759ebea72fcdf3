package cloud.miridex.lume

/**
 * Capabilities advertised by the native host.
 *
 * A null [screenCapture] means the host did not advertise the value; only an explicit
 * `false` counts as proof that capture is unavailable.
 */
data class NativeHostCapabilities(val screenCapture: Boolean?)
