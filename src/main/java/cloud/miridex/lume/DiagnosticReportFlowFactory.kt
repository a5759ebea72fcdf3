/*
 * Builds a fresh DiagnosticReportFlow each time it is invoked and wires it to the activity. The
 * flow runs in the activity's lifecycle scope and keeps reports in the private "lume" preferences.
 * It uploads through the activity and exports by text sharing. Its hooks release touch and
 * controller input and restore the stream state on close.
 */
package cloud.miridex.lume

import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope

internal class DiagnosticReportFlowFactory(
    private val activity: MainActivity
) : () -> DiagnosticReportFlow {
    /**
     * A new flow and a new store wrapper are built on every call; nothing is kept between calls.
     */
    override fun invoke() = DiagnosticReportFlow(
        context = activity,
        scope = activity.lifecycleScope,
        owner = DiagnosticReportOwner(activity),
        store = NativeCampaignReports(
            activity.getSharedPreferences("lume", Context.MODE_PRIVATE)
        ),
        upload = { activity.sendDiagnosticReport(it) },
        canSend = { !activity.reportSending },
        export = { report ->
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, report)
            }
            activity.startActivity(Intent.createChooser(intent, "Exporter le rapport Lume"))
        },
        releaseInput = {
            activity.masquerControlesTactiles()
            activity.testeurManette.desarmer()
        },
        onClosed = {
            if (activity.appResumed) {
                // Runs only while the app is resumed; a null resumeCompatibility is skipped.
                activity.resumeCompatibility?.invoke()
            }
            if (activity.appResumed && !activity.panneauOuvert()) {
                // Stream control mode is reapplied only when the app is resumed and no panel is
                // open.
                activity.appliquerModeControleStream()
            }
        }
    )
}
