/*
 * A no-argument callback whose invoke returns Unit and does nothing.
 */
package cloud.miridex.lume

internal object SessionControlOpenNoOp : () -> Unit {
    override fun invoke() = Unit
}
