/*
 * Immutable record of one beacon: its id, display name and online state.
 */
package cloud.miridex.lume

data class WakeBeacon(
    val id: String,
    val name: String,
    val online: Boolean,
)
