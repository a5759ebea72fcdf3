/*
 * Suspending action that fetches the target's virtual display through a new SignalingClient and
 * calls requireCreation with the given mode and usage.
 */
package cloud.miridex.lume

internal class VirtualDisplayFetch(
    private val cible: ConnectionTarget,
    private val mode: VirtualMode,
    private val usage: VirtualDisplayUsage,
) : suspend () -> Unit {
    override suspend fun invoke() {
        SignalingClient().fetchVirtualDisplay(cible).requireCreation(mode, usage)
    }
}
