/*
 * Records restaure and verified flags, the PnP kill setting, its nullable outcome and error.
 */
package cloud.miridex.lume

internal data class VirtualRestoreResult(
    val restaure: Boolean,
    val verified: Boolean,
    val pnpKillEnabled: Boolean,
    val pnpKilled: Boolean?,
    val pnpError: String?,
)
