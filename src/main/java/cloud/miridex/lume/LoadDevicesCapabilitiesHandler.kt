/*
 * Applies the account-capabilities result of a device load to the activity, then redraws the PC
 * list and the personal shell with it.
 */
package cloud.miridex.lume

import kotlinx.coroutines.CoroutineScope

class LoadDevicesCapabilitiesHandler(private val activity: MainActivity, private val account: String, private val scope: CoroutineScope, private val generation: Long, private val accountGeneration: Long) : (Result<AccountCapabilities>) -> Unit {
    override fun invoke(result: Result<AccountCapabilities>) {
        if (!LoadDevicesBlock.mayPublishExtra(
                activity,
                account,
                scope,
                generation,
                accountGeneration,
                result.exceptionOrNull()
            )
        ) return
        result.exceptionOrNull()?.let { DiagLog.add("friends: capacités indisponibles ${it.javaClass.simpleName}") }
        // On failure the default AccountCapabilities() replaces any earlier value, after the
        // failure class is logged above. A rejected session never reaches this line, because
        // mayPublishExtra has already logged out.
        activity.accountCapabilities = result.getOrDefault(AccountCapabilities())
        activity.pcs.afficher(
            activity.devices,
            activity.cloud.email,
            activity.wakeBeacons,
            activity.wakeBeaconLoadFailed,
            activity.accountCapabilities
        )
        activity.personalShell.updateAccountCapabilities(activity.accountCapabilities)
    }
}
