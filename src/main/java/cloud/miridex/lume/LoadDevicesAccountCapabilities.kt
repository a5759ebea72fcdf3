/*
 * Exposes the account-capabilities request on activity.cloud as a suspend loader.
 */
package cloud.miridex.lume

class LoadDevicesAccountCapabilities(private val activity: MainActivity) : suspend () -> AccountCapabilities {
    override suspend operator fun invoke(): AccountCapabilities =
        activity.cloud.accountCapabilities()
}
