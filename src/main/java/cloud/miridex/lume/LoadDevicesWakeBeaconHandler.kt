/*
 * Applies the wake-beacon result of a device load and redraws the PC list. Unlike the capabilities
 * handler, it leaves the personal shell unchanged.
 */
package cloud.miridex.lume

import kotlinx.coroutines.CoroutineScope

class LoadDevicesWakeBeaconHandler(private val activity: MainActivity, private val account: String, private val scope: CoroutineScope, private val generation: Long, private val accountGeneration: Long) : (Result<WakeBeaconInventory>) -> Unit {
    override fun invoke(result: Result<WakeBeaconInventory>) {
        if (!LoadDevicesBlock.mayPublishExtra(
                activity,
                account,
                scope,
                generation,
                accountGeneration,
                result.exceptionOrNull()
            )
        ) return
        result.exceptionOrNull()?.let { DiagLog.add("wake-beacon: inventaire indisponible ${it.javaClass.simpleName}") }
        activity.wakeBeacons = result.getOrDefault(WakeBeaconInventory.unavailable())
        // A failure stores WakeBeaconInventory.unavailable() and sets this flag, and a success
        // clears it. The PC list thus receives both the placeholder inventory and whether loading
        // failed.
        activity.wakeBeaconLoadFailed = result.isFailure
        activity.pcs.afficher(
            activity.devices,
            activity.cloud.email,
            activity.wakeBeacons,
            activity.wakeBeaconLoadFailed,
            activity.accountCapabilities
        )
    }
}
