/*
 * Uploads a native campaign report to the diagnostics endpoint. Automatic sends need diagnostic
 * consent, the report owner must match the owner derived from the current email, and the schema
 * must be one of two known values. The report is wrapped as JSON, Base64-encoded into an envelope,
 * and posted with the session jwt; the response status and text then become the receipt.
 */
package cloud.miridex.lume

import android.util.Base64

import org.json.JSONObject

internal suspend fun CloudClient.uploadCampaignReportBody(
    manual: Boolean,
    report: NativeCampaignReport,
): String {
    if (!manual && !DiagConsentement.actif(applicationContext)) {
        throw IllegalStateException("Envoi automatique désactivé")
    }
    // The owner check and the jwt read happen under sessionStateLock, so both see the same session
    // state.
    val jwt = synchronized(sessionStateLock) {
        if (nativeReportOwner(email) != report.owner) {
            throw IllegalStateException("Rapport d'un autre compte")
        }
        this.jwt.orEmpty().takeIf(String::isNotBlank)
            ?: throw IllegalStateException("Reconnecte-toi pour envoyer le rapport")
    }
    if (report.schema !in setOf("lume-native-jordan5-1", "lume-native-diagnostic-1")) {
        throw IllegalStateException("Format de rapport inconnu")
    }
    val structuredReport = JSONObject()
        .put("schema", report.schema)
        .put("report_id", report.id)
        .put("report", report.text)
        .toString()
    val envelope = JSONObject()
        .put("kind", "webrtc-stats")
        .put("content_type", "application/json")
        .put(
            "blob_b64",
            Base64.encodeToString(structuredReport.toByteArray(Charsets.UTF_8), Base64.NO_WRAP),
        )
    val response = executeRaw(
        "POST",
        "$apiBase/v1/diagnostics/upload",
        envelope.toString(),
        jwt,
        null,
    )
    return nativeCampaignReceipt(response.status, response.text)
}
