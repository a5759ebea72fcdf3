package cloud.miridex.lume

/**
 * No-op sink: text-focus changes passed here are ignored.
 */
private object WebRtcSessionFocusSink : (RemoteTextFocusKind) -> Unit {
    override fun invoke(status: RemoteTextFocusKind) {
        Unit
    }
}
