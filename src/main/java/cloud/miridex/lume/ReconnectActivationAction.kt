/*
 * Restarts reconnection at once, but only if the reconnect screen still accepts this ticket, the
 * user has not stopped and a target exists. Pending runnables and jobs are cancelled and counters
 * reset before scheduling with zero.
 */
package cloud.miridex.lume

internal class ReconnectActivationAction(
    private val activity: MainActivity,
    private val ticket: Long
) : () -> Unit {
    override fun invoke() {
        if (!activity.reconnectPresentation.accepts(ticket) ||
            activity.userStopped ||
            activity.target == null
        ) return
        activity.reconnectRunnable?.let(activity.ui::removeCallbacks)
        activity.reconnectRunnable = null
        activity.reconnectActivationJob?.cancel()
        activity.reconnectActivationJob = null
        activity.connectionStartJob?.cancel()
        activity.reconnecting = false
        activity.reconnectAttempt = 0
        activity.scheduleReconnect(0)
    }
}
