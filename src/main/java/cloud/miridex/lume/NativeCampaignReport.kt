/*
 * Holds one stored campaign report, its server receipt and attempt flag, and converts it to JSON.
 */
package cloud.miridex.lume

import org.json.JSONObject

internal data class NativeCampaignReport(
    val id: String,
    val owner: String,
    val text: String,
    val receipt: String = "",
    val schema: String = "lume-native-jordan5-1",
    val attempted: Boolean = false
) {
    /**
     * These keys must match the ones NativeCampaignReports reads back when parsing stored reports.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("owner", owner).put("text", text).put("receipt", receipt)
        .put("schema", schema).put("attempted", attempted)
}
