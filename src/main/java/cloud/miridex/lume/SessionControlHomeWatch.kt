/*
 * Reads the flow's watch action before closing the flow, then runs the action it read, so anything
 * close changes cannot alter which action runs.
 */
package cloud.miridex.lume

internal class SessionControlHomeWatch(private val flow: SessionControlFlow) : () -> Unit {
    override fun invoke() {
        val watch = flow.watch
        flow.close()
        watch()
    }
}
