/*
 * A no-argument callback whose invoke returns Unit and does nothing.
 */
package cloud.miridex.lume

internal object SessionControlWatchNoOp : () -> Unit {
    override fun invoke() = Unit
}
