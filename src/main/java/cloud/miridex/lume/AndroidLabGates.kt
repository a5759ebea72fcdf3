/*
 * Holds three feature switches, all off by default.
 */
package cloud.miridex.lume

data class AndroidLabGates(
    val sessionRefresh: Boolean = false,
    val discoveryIceOnly: Boolean = false,
    val lumeAuto: Boolean = false,
)
