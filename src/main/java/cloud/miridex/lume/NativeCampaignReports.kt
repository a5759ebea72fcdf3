/*
 * Stores campaign reports as one JSON array in SharedPreferences, newest first, each tagged with
 * an owner hash. Reports are added with save(), flagged by markAttempt(), and given the receipt
 * that nativeCampaignReceipt() pulls from a 2xx reply. Each change reads the whole array and
 * rewrites it synchronously.
 */
package cloud.miridex.lume

import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class NativeCampaignReports(
    private val prefs: SharedPreferences
) {
    companion object { private const val KEY = "native_campaign_reports_v1" }
    /**
     * Any parse failure, such as one report missing id, owner or text, discards the whole list;
     * the next save then overwrites it.
     */
    private fun all(): List<NativeCampaignReport> = try {
        val array = JSONArray(prefs.getString(KEY, "[]"))
        (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let { NativeCampaignReport(
                it.getString("id"), it.getString("owner"), it.getString("text"), it.optString("receipt"), it.optString("schema", "lume-native-jordan5-1"), it.optBoolean("attempted", false)
            ) }
        }
    } catch (_: Throwable) { emptyList() }

    fun list(owner: String) = all().filter { it.owner == owner }
    private fun write(reports: List<NativeCampaignReport>) {
        val array = JSONArray()
        reports.forEach { array.put(it.json()) }
        // commit() is synchronous, so a failed write throws IllegalStateException instead of being
        // lost silently.
        check(prefs.edit().putString(KEY, array.toString()).commit()) { "Rapport non sauvegardé : stockage indisponible" }
    }
    fun save(owner: String, text: String, schema: String = "lume-native-jordan5-1"): NativeCampaignReport {
        require(owner.isNotBlank() && text.isNotBlank() && text.length <= 64_000)
        require(schema in setOf("lume-native-jordan5-1", "lume-native-diagnostic-1"))
        val report = NativeCampaignReport(UUID.randomUUID().toString(), owner, text, schema = schema)
        // The new report goes first; with ten already stored, the last and oldest one is dropped.
        write((listOf(report) + all()).take(10))
        return report
    }
    fun acknowledge(report: NativeCampaignReport, receipt: String) {
        require(receipt.isNotBlank() && receipt.length <= 128)
        // The match needs both id and owner, so one owner's report cannot be changed through
        // another owner.
        val items = all(); check(items.any { it.id == report.id && it.owner == report.owner }) { "Rapport absent" }
        write(items.map { if (it.id == report.id && it.owner == report.owner) it.copy(receipt = receipt) else it })
    }
    fun markAttempt(report: NativeCampaignReport) {
        val items = all(); check(items.any { it.id == report.id && it.owner == report.owner }) { "Rapport absent" }
        write(all().map { if (it.id == report.id && it.owner == report.owner) it.copy(attempted = true) else it })
    }
}

/**
 * Stores a SHA-256 hash of the trimmed, lowercased email as 64 lowercase hex characters instead of
 * the address itself; a null or blank email gives null.
 */
fun nativeReportOwner(email: String?): String? {
    val normalized = email?.trim()?.lowercase()?.takeIf(String::isNotBlank) ?: return null
    return MessageDigest.getInstance("SHA-256")
        .digest(normalized.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}

/**
 * Throws on a non-2xx status, a non-JSON body, or an id that is missing, not a string, blank or
 * over 128 characters, the same limit acknowledge() enforces.
 */
fun nativeCampaignReceipt(status: Int, body: String): String {
    if (status !in 200..299) throw IllegalStateException("Envoi refusé (HTTP $status)")
    return JSONObject(body).opt("id")
        ?.let { it as? String }
        ?.takeIf { it.isNotBlank() && it.length <= 128 }
        ?: throw IllegalStateException("Accusé serveur absent")
}
