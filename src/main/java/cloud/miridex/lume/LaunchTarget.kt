/*
 * Immutable record of an id, name, description and install flag.
 */
package cloud.miridex.lume

data class LaunchTarget(
    val id: String,
    val name: String,
    val description: String,
    val installed: Boolean,
)
