package cloud.miridex.lume

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until gatherDone completes, and rethrows if it failed.
 */
private suspend fun webRtcSessionGatherWait(gatherDone: CompletableDeferred<Unit>) =
    gatherDone.await()
