/*
 * Holds a scope, allowed modes, current and default choices, and a remembered flag.
 */
package cloud.miridex.lume

data class TouchContext(
    val scope: String,
    val allowed: Set<AndroidSessionControlMode>,
    val current: TouchChoices,
    val defaults: TouchChoices,
    val remembered: Boolean,
)
