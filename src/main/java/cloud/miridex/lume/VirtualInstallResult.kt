/*
 * Holds three independent boolean flags and a nullable message, compared by value as a data class.
 */
package cloud.miridex.lume

internal data class VirtualInstallResult(
    val ok: Boolean,
    val deja: Boolean,
    val enAttenteUac: Boolean,
    val message: String?,
)
