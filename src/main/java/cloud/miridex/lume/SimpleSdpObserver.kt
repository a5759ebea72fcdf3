package cloud.miridex.lume

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** SdpObserver dont chaque rappel ne fait rien ; on ne redéfinit que ceux qui servent. */
abstract class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
