/*
 * A callback that forwards each invocation to the receiver flow's home method.
 */
package cloud.miridex.lume

internal class SessionControlDecideHome(private val receiver: SessionControlFlow) : () -> Unit {
    override fun invoke() = receiver.home()
}
