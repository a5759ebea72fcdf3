/*
 * A no-argument predicate that returns false on every call.
 */
package cloud.miridex.lume

internal object SessionControlValidFalse : () -> Boolean {
    override fun invoke(): Boolean = false
}
