package cloud.miridex.lume

import kotlinx.coroutines.CompletableDeferred

/**
 * Bridges setRemoteDescription to the deferred; a failure raises SignalingException.
 */
private class WebRtcSessionSetRemoteObserver(private val done: CompletableDeferred<Unit>) :
    SimpleSdpObserver() {
    override fun onSetSuccess() {
        done.complete(Unit)
    }

    override fun onSetFailure(error: String?) {
        done.completeExceptionally(SignalingException("setRemoteDescription: $error"))
    }
}
