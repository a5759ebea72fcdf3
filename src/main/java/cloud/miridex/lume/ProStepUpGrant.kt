package cloud.miridex.lume

/** Step-up token together with the time, in seconds, at which it expires. */
data class ProStepUpGrant(
    val token: String,
    val expiresAtSeconds: Long,
)
