/*
 * Callback run after an offer fails. If activity.gererEchecOffreCurrent46 accepts the owner, it
 * opens the diagnostic report with one connection section holding the structured reason name and
 * the request summary.
 */
package cloud.miridex.lume

/** Ouvre le rapport de diagnostic avec le motif structuré d'échec d'offre. */
internal class EchecOffreDiagnostic(
    private val activity: MainActivity,
    private val reason: CompatibilityReason,
    private val requested: CompatibilityRequest,
    private val owner: LabCampaignContext?,
) : () -> Unit {
    override fun invoke() {
        // Any other owner returns here, and no report opens.
        if (!activity.gererEchecOffreCurrent46(owner)) return
        activity.diagnosticReportFlow.open(
            listOf(
                DiagnosticSection(
                    id = "connection",
                    title = "Demande de connexion",
                    text = "Motif structuré : ${reason.name}\n${requested.summary()}\nAucune cause matérielle ni première image confirmée.",
                ),
            ),
        )
    }
}
