/*
 * Suspending contract for device listing, waking, renaming and revoking, plus beacon inventory and
 * a MAC-taking local call.
 */
package cloud.miridex.lume

internal interface WakeSetupService {
    suspend fun inventory(): WakeBeaconInventory
    suspend fun local(mac: String)
    suspend fun wake(id: String): WakeResult
    suspend fun devices(): List<CloudDevice>
    suspend fun rename(id: String, name: String)
    suspend fun revoke(id: String)
}
