package cloud.miridex.lume

/**
 * No-op sink: every diagnostic passed here is dropped.
 */
private object WebRtcSessionDiagnosticSink : (AgentHdrDiagnostic) -> Unit {
    override fun invoke(diagnostic: AgentHdrDiagnostic) {
        Unit
    }
}
