/*
 * A callback that closes the given flow with confirmationReturn set to true.
 */
package cloud.miridex.lume

internal class SessionControlDecideClose(private val flow: SessionControlFlow) : () -> Unit {
    override fun invoke() = flow.close(confirmationReturn = true)
}
