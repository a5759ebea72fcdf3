/*
 * Asks the service for a new set of recovery codes and ignores the capabilities argument.
 */
package cloud.miridex.lume

internal class RecoveryCodesLoader(private val flow: ProAdminFlow) :
    suspend (AccountCapabilities) -> List<String> {
    override suspend fun invoke(capabilities: AccountCapabilities): List<String> =
        flow.service.recovery()
}
