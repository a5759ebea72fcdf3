/*
 * Turns connection-check result lines into one diagnostic section and opens the report flow with
 * it.
 */
package cloud.miridex.lume

internal class LabConnectionReportCallback(
    private val activity: MainActivity
) : (List<String>) -> Unit {
    override fun invoke(lines: List<String>) {
        // An empty list still opens a report, with empty text.
        activity.diagnosticReportFlow.open(
            listOf(
                DiagnosticSection(
                    "connection",
                    "Contrôles de connexion",
                    lines.joinToString("\n")
                )
            )
        )
    }
}
