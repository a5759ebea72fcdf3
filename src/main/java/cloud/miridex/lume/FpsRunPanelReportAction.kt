package cloud.miridex.lume

import kotlin.collections.listOf

/** Action du panneau Labo : rouvre le rapport FPS du compte courant quand il existe. */
internal class FpsRunPanelReportAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // When signed out the owner is "local"; results from another owner are never shown.
        val current = nativeReportOwner(activity.cloud.email) ?: "local"
        if (current == activity.fpsResultOwner) {
            // The saved report wins; otherwise the unsaved text opens as one section, and blank
            // text opens nothing.
            activity.fpsReport?.let(activity::afficherRapportNatif) ?: run {
                if (activity.fpsResultText.isNotBlank()) activity.diagnosticReportFlow.open(listOf(DiagnosticSection("fps", "Test FPS non sauvegardé", activity.fpsResultText)))
            }
        }
    }
}
