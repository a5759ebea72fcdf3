/*
 * Sends a wake request for a device after re-reading its current state through unchangedMachine.
 */
package cloud.miridex.lume

internal class WakeRequest(
    private val flow: ProAdminFlow,
    private val value: ProDevice,
) : suspend (AccountCapabilities) -> ProWakeResult {
    override suspend fun invoke(capabilities: AccountCapabilities): ProWakeResult {
        val current = flow.unchangedMachine(value)
        // Throws when the device can no longer be woken or is already online, so no wake is sent.
        require(current.wakeAvailable && !current.online)
        return flow.service.wake(current.id)
    }
}
