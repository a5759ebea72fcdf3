/*
 * One ICE server entry: its URLs plus an optional username and credential.
 */
package cloud.miridex.lume

data class IceServerSpec(
    val urls: List<String>,
    val username: String?,
    val credential: String?,
)
