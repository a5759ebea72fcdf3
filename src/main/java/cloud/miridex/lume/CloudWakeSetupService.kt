/*
 * Backs WakeSetupService with CloudClient calls, except that local hands the MAC to
 * sendLocalWakeOnLan instead of the cloud.
 */
package cloud.miridex.lume

internal class CloudWakeSetupService(private val cloud: CloudClient) : WakeSetupService {
    override suspend fun inventory() = cloud.listWakeBeacons()
    override suspend fun devices() = cloud.discover()
    override suspend fun rename(id: String, name: String) = cloud.renameDevice(id, name)
    override suspend fun revoke(id: String) = cloud.revokeDevice(id)
    override suspend fun wake(id: String) = cloud.wakeDevice(id)
    override suspend fun local(mac: String) { sendLocalWakeOnLan(mac) }
}
