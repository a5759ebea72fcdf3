/*
 * A callback that wraps another callback and runs it on each invoke.
 */
package cloud.miridex.lume

internal class SessionControlTaskRetry(private val retry: () -> Unit) : () -> Unit {
    override fun invoke() = retry()
}
