package cloud.miridex.lume

import kotlinx.coroutines.CompletableDeferred
import org.webrtc.SessionDescription

/**
 * On failure, a SignalingException completes the deferred; a null error reads "null".
 */
private class WebRtcSessionCreateOfferObserver(private val done: CompletableDeferred<SessionDescription>) :
    SimpleSdpObserver() {
    override fun onCreateSuccess(sdp: SessionDescription) {
        done.complete(sdp)
    }

    override fun onCreateFailure(error: String?) {
        done.completeExceptionally(SignalingException("createOffer: $error"))
    }
}
