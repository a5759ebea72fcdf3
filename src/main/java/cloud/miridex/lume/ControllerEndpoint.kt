/*
 * Immutable value for one controller; its axis list defaults to empty.
 */
package cloud.miridex.lume

data class ControllerEndpoint(
    val id: Int,
    val name: String,
    val profile: String,
    val axes: List<Int> = emptyList(),
)
