/*
 * Suspend function that asks the service for fresh account capabilities on each invocation.
 */
package cloud.miridex.lume

internal class CapabilitiesLoader(private val service: ProAdminService) :
    suspend () -> AccountCapabilities {
    override suspend fun invoke(): AccountCapabilities = service.capabilities()
}
