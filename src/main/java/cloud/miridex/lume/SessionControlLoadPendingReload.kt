/*
 * A callback that calls the flow's loadPending method each time it is invoked.
 */
package cloud.miridex.lume

internal class SessionControlLoadPendingReload(private val flow: SessionControlFlow) : () -> Unit {
    override fun invoke() = flow.loadPending()
}
