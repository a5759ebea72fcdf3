/*
 * Suspend action that asks the signaling client to release the virtual display for one connection
 * target.
 */
package cloud.miridex.lume

import kotlinx.coroutines.CoroutineScope

private class ReleaseVirtualDisplayAction(
    private val client: SignalingClient,
    private val cible: ConnectionTarget,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.releaseVirtualDisplay(cible)
    }
}
