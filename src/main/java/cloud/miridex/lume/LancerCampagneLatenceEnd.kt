package cloud.miridex.lume

internal class LancerCampagneLatenceEnd(
    private val activity: MainActivity,
) : (LabCampaignEnd) -> Unit {
    override fun invoke(end: LabCampaignEnd) {
        with(activity) {
            latencyCampaignHud.end(end.runId)
            // Ends a latency campaign by closing the HUD for its run id, then shows the report
            // built from campagneLatenceResultats.
            afficherRapportCampagneLatence(
                nativeLatencyReport(campagneLatenceResultats),
                safeDiagnosticText(end.reason) + "\nRestauration : " +
                    safeDiagnosticText(end.restoration),
            )
        }
    }
}
