/*
 * A callback that calls the flow's home method each time it is invoked.
 */
package cloud.miridex.lume

internal class SessionControlHomeRetry(private val flow: SessionControlFlow) : () -> Unit {
    override fun invoke() = flow.home()
}
