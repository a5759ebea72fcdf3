/*
 * Confirms leaving the session only while the reconnect screen still accepts this ticket.
 */
package cloud.miridex.lume

internal class ReconnectExitAction(
    private val activity: MainActivity,
    private val ticket: Long
) : () -> Unit {
    override fun invoke() {
        if (activity.reconnectPresentation.accepts(ticket)) activity.confirmerSortieSession()
    }
}
