/*
 * Stores each agent HDR diagnostic on the activity. When the lab is open for telemetry, it also
 * posts a lab update through activity.ui that copies the diagnostic and calls afficher.
 */
package cloud.miridex.lume

internal class AgentDiagnosticHandler(private val activity: MainActivity) : (AgentHdrDiagnostic) -> Unit {
    override fun invoke(diagnostic: AgentHdrDiagnostic) {
        activity.agentHdrDiagnostic = diagnostic
        if (activity.labOpenForTelemetry) activity.ui.post {
            activity.labo.agentHdrDiagnostic = diagnostic
            activity.labo.afficher()
        }
    }
}
