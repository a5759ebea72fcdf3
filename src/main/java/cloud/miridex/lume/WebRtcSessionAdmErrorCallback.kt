package cloud.miridex.lume

import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Only logs audio track errors. A null message prints as "?", but a null start code prints as
 * "null".
 */
private class WebRtcSessionAdmErrorCallback : JavaAudioDeviceModule.AudioTrackErrorCallback {
    override fun onWebRtcAudioTrackInitError(errorMessage: String?) =
        DiagLog.add("audio: ADM ERREUR INIT — ${errorMessage ?: "?"}")

    override fun onWebRtcAudioTrackStartError(
        errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode?,
        errorMessage: String?,
    ) = DiagLog.add("audio: ADM ERREUR START code=$errorCode — ${errorMessage ?: "?"}")

    override fun onWebRtcAudioTrackError(errorMessage: String?) =
        DiagLog.add("audio: ADM ERREUR RUNTIME — ${errorMessage ?: "?"}")
}
