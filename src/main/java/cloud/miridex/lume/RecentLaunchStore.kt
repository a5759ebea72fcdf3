/*
 * Keeps a per-account list of recently launched apps as one JSON string under the "recent"
 * preference key, tagged with a SHA-256 hex hash of the account. recordConfirmed and removeHost
 * both rebuild the list from read, so every write passes through the same validation, age and
 * deduplication filters.
 */
package cloud.miridex.lume

import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal class RecentLaunchStore(
    private val prefs: SharedPreferences,
    private val now: () -> Long = System::currentTimeMillis
) {
    companion object {
        const val LIMIT = 40
        /**
         * Ninety days in milliseconds: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000.
         */
        const val MAX_AGE = 90L * 24 * 60 * 60 * 1000
    }

    /**
     * An oversized string, a parse failure, a wrong schema or another account's hash all yield an
     * empty list rather than an exception. Surviving entries are sorted newest first, so
     * distinctBy keeps the latest launch for each host and app.
     */
    fun read(account: String?): List<RecentLaunch> = runCatching {
        val owner = owner(account) ?: return emptyList()
        val raw = prefs.getString("recent", null) ?: return emptyList()
        if (raw.length > 65_536) return emptyList()
        val root = JSONObject(raw)
        if (root.optInt("schema") != 1 || root.optString("owner") != owner) return emptyList()
        val items = root.getJSONArray("items")
        // A stored array longer than LIMIT throws here, and runCatching turns the whole read into
        // an empty list.
        require(items.length() <= LIMIT)
        val current = now()
        (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            RecentLaunch(
                hostId = item.getString("host"),
                appId = item.getString("app"),
                name = item.getString("name"),
                at = item.getLong("at")
            )
        }.filter { it.valid() && it.at <= current && current - it.at <= MAX_AGE }
            .sortedByDescending(RecentLaunch::at)
            .distinctBy { it.hostId to it.appId }
    }.getOrDefault(emptyList())

    fun recordConfirmed(account: String?, hostId: String, appId: String, name: String) {
        val launch = RecentLaunch(hostId, appId, name.take(256), now())
        if (!launch.valid() || appId == "desktop") return
        // Putting the new launch first lets distinctBy drop the older entry for the same host and
        // app, and take then keeps at most 40 entries.
        val updated = (listOf(launch) + read(account))
            .distinctBy { it.hostId to it.appId }
            .take(LIMIT)
        save(account, updated)
    }

    fun removeHost(account: String?, hostId: String) {
        save(account, read(account).filterNot { it.hostId == hostId })
    }

    /**
     * Clears every key in these preferences, not only the recent list.
     */
    fun clear() = prefs.edit().clear().apply()

    private fun owner(account: String?): String? {
        if (account.isNullOrBlank()) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(account.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun RecentLaunch.valid() = hostId.isNotBlank() && hostId.length <= 256 &&
        appId.isNotBlank() && appId.length <= 256 &&
        appId != "desktop" &&
        name.isNotBlank() && name.length <= 256 && at >= 0

    private fun save(account: String?, items: List<RecentLaunch>) {
        val owner = owner(account) ?: return
        val array = JSONArray()
        items.forEach {
            array.put(JSONObject().put("host", it.hostId).put("app", it.appId).put("name", it.name).put("at", it.at))
        }
        prefs.edit().putString("recent", JSONObject().put("schema", 1).put("owner", owner).put("items", array).toString()).apply()
    }
}
