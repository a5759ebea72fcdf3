/*
 * Pairs a host's id and name with an optional launch target.
 */
package cloud.miridex.lume

data class PersonalDetailRoute(
    val hostId: String,
    val hostName: String,
    val app: LaunchTarget? = null,
)
