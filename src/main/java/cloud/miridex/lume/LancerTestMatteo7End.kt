/*
 * Finalises a Mattéo 7 run: an abnormal end reason is recorded as a failure, then the report, with
 * device, run id, memorization and restoration appended, is saved locally, logged, sent when
 * diagnostic consent is active, and shown if the activity is still current and visible.
 */
package cloud.miridex.lume

import android.content.SharedPreferences
import android.os.Build
import kotlin.jvm.internal.Ref

internal fun MainActivity.lancerTestMatteo7End(
    end: LabCampaignEnd,
    measurements: NativeMatteo7Run,
    monitoredMs: Ref.LongRef,
    memorized: Ref.BooleanRef,
    campaign: Ref.ObjectRef<OwnedLabCampaign>,
    isCurrent: () -> Boolean,
    prefs: SharedPreferences?,
    owner: String,
) {
    // Only this exact reason counts as normal completion; the stored reason is sanitised and cut
    // to 200 characters.
    if (end.reason != "Protocole terminé") {
        measurements.fail(safeDiagnosticText(end.reason).take(200))
    }
    val baseContent = measurements.report(monitoredMs.element,
        "${Build.MANUFACTURER}/${Build.MODEL} Android ${Build.VERSION.RELEASE} APK 0.1.0-20260915-2031",
    ) + "\nExécution : ${end.runId}" +
        "\nMémorisation locale MF : ${if (memorized.element) "oui" else "non"}" +
        "\nRestauration : ${safeDiagnosticText(end.restoration)}"
    val saved = runCatching {
        // A null prefs or a failing save leaves saved null; content is capped at 63,000
        // characters.
        NativeCampaignReports(prefs!!).save(owner, baseContent.take(63_000))
    }.getOrNull()
    val qualified = measurements.qualified(monitoredMs.element)
    DiagLog.add(
        "matteo7: BLOCK_END capacité=$qualified mémorisée=${memorized.element} " +
            "rapport=${saved?.id ?: "stockage-échec"}",
    )
    latencyCampaignHud.end(end.runId)
    val execution = campaign.element
        ?: throw UninitializedPropertyAccessException("lateinit property execution has not been initialized")
    // Only cleared when this run is still the activity's execution, so a newer campaign keeps its
    // flag.
    if (campaignExecution === execution) {
        matteo7Active = false
    }
    saved?.let {
        if (DiagConsentement.actif(this)) envoyerRapportNatif(it, false)
    }
    if (isCurrent() && appResumed && !isFinishing) {
        status.text = "Test terminé ou interrompu · bilan dans Labo → Mes rapports de tests"
        // If saving failed, the unsaved text is shown directly instead.
        saved?.let { afficherRapportNatif(it) } ?: diagnosticReportFlow.open(
            listOf(DiagnosticSection("mf", "Test MF non sauvegardé", baseContent)),
        )
    }
}
