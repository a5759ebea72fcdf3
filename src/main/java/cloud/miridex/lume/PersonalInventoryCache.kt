/*
 * Keeps one JSON snapshot of an account's HELIO devices in SharedPreferences under the key
 * "snapshot", tagged with a hash of the account, the save time and schema 1. Every read goes
 * through snapshot(), which returns null unless the stored JSON belongs to the same account, is no
 * more than seven days old, is not dated in the future and holds 0 to 100 hosts. A missing or
 * rejected snapshot reads as an empty list and no selection. selected, select and remove check ids
 * against read() before changing the stored "selected" field, and each write replaces the whole
 * key with apply().
 */
package cloud.miridex.lume

import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class PersonalInventoryCache(private val prefs: SharedPreferences,
                             private val now: () -> Long = { System.currentTimeMillis() }) {
    companion object {
        /**
         * The arithmetic is 7 × 24 × 60 × 60 = 604,800, then × 1000L = 604,800,000 ms, and the
         * Long factor makes the product a Long.
         */
        const val MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L
    }

    // The account is stored only as a SHA-256 hex digest.
    private fun owner(account: String?): String? = account?.takeIf { it.isNotBlank() }?.let {
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun snapshot(account: String?): JSONObject? {
        val expected = owner(account) ?: return null
        val raw = prefs.getString("snapshot", null) ?: return null
        // Strings longer than 65,536 characters are dropped before any JSON parsing.
        if (raw.length > 65_536) return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val savedAt = json.optLong("at", -1)
        val current = now()
        val count = json.optJSONArray("hosts")?.length() ?: -1
        // A missing "at" defaults to -1 and fails the 0..current range. A count of -1 means
        // "hosts" is absent or is not an array.
        val valid = json.optInt("schema") == 1 && json.optString("owner") == expected &&
            savedAt in 0..current && current - savedAt <= MAX_AGE_MS && count in 0..100
        return json.takeIf { valid }
    }

    // Any bad entry throws inside runCatching, so the whole result is empty rather than partial.
    // That covers a missing id or name, a blank id, or a value over 256 characters. When ids
    // repeat, the first entry is kept.
    fun read(account: String?): List<CloudDevice> = runCatching {
        val hosts = snapshot(account)?.getJSONArray("hosts") ?: return emptyList()
        if (hosts.length() > 100) return emptyList()
        List(hosts.length()) { index ->
            val item = hosts.getJSONObject(index)
            val id = item.getString("id")
            val name = item.getString("name")
            require(id.isNotBlank() && id.length <= 256 && name.length <= 256)
            // Devices are rebuilt with inventoryCached = true, so save() refuses to write them
            // back.
            CloudDevice(id, name, "", null, false, inventoryCached = true)
        }.distinctBy { it.id }
    }.getOrDefault(emptyList())

    fun selected(account: String?): String? {
        val json = snapshot(account) ?: return null
        // optString gives "" when the field is absent, and that empty string is mapped to null.
        val value = json.optString("selected").ifEmpty { null } ?: return null
        return value.takeIf { id -> read(account).any { it.id == id } }
    }

    fun save(
        account: String?,
        devices: List<CloudDevice>,
        preferred: String? = selected(account)
    ) {
        val expected = owner(account) ?: return
        // If any device came from this cache, nothing is written, so cached data never renews its
        // own timestamp.
        if (devices.any { it.inventoryCached }) return
        val helios = devices.filter {
            it.deviceKind == CloudDeviceKind.HELIO && it.id.isNotBlank() && it.id.length <= 256
        }.distinctBy { it.id }.take(100)
        val hosts = JSONArray().also { array ->
            helios.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name.take(256))) }
        }
        val snapshot = JSONObject().put("schema", 1).put("owner", expected)
            .put("at", now()).put("hosts", hosts)
        preferred?.takeIf { id -> helios.any { it.id == id } }?.let { snapshot.put("selected", it) }
        prefs.edit().putString("snapshot", snapshot.toString()).apply()
    }

    fun select(account: String?, id: String?) {
        val json = snapshot(account) ?: return
        // The selection changes but "at" stays the same, so selecting a host does not extend the
        // snapshot's age.
        if (id == null || read(account).none { it.id == id }) return
        json.put("selected", id)
        prefs.edit().putString("snapshot", json.toString()).apply()
    }

    fun remove(account: String?, id: String) {
        val json = snapshot(account) ?: return
        if (read(account).none { it.id == id }) return
        val source = json.getJSONArray("hosts")
        json.put("hosts", JSONArray().also { cleaned ->
            for (index in 0 until source.length()) source.getJSONObject(index).takeIf {
                it.optString("id") != id
            }?.let(cleaned::put)
        })
        if (json.optString("selected") == id) json.remove("selected")
        prefs.edit().putString("snapshot", json.toString()).apply()
    }

    // This clears every key in these preferences, not only "snapshot".
    fun clear() = prefs.edit().clear().apply()
}
