/*
 * Suspend function that returns the capabilities it is given, unchanged, with no service call.
 */
package cloud.miridex.lume

internal class CapabilitiesIdentity : suspend (AccountCapabilities) -> AccountCapabilities {
    override suspend fun invoke(capabilities: AccountCapabilities): AccountCapabilities =
        capabilities
}
