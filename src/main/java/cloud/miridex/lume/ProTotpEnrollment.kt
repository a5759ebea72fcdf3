package cloud.miridex.lume

/** A TOTP enrollment secret and its otpauth URI. */
data class ProTotpEnrollment(
    val secret: String,
    val otpauthUri: String,
)
