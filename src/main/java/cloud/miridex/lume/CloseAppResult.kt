package cloud.miridex.lume

/**
 * Result of a close request; forced is reported separately from closed.
 */
data class CloseAppResult(
    val closed: Boolean,
    val forced: Boolean,
    val name: String,
)
