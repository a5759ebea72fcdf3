/*
 * Keeps Lume Auto proofs as one JSON array string under a single SharedPreferences key. Every read
 * decodes the whole array. Lookups match on both host device id and client fingerprint. Save
 * merges the new proof through boundedNativeLumeAutoProofs and rewrites the full array.
 */
package cloud.miridex.lume

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException

class AndroidLumeAutoProofStore(
    private val preferences: SharedPreferences,
    private val storageKey: String = STORAGE_KEY,
) {
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences("lume", Context.MODE_PRIVATE),
    )

    fun loadAll(): List<NativeLumeAutoProof> =
        decodeNativeLumeAutoProofs(preferences.getString(storageKey, null))

    fun find(hostDeviceId: String, clientFingerprint: String): NativeLumeAutoProof? = loadAll().find {
        it.hostDeviceId == hostDeviceId && it.clientFingerprint == clientFingerprint
    }

    @Throws(JSONException::class)
    fun save(proof: NativeLumeAutoProof) {
        // An invalid proof throws IllegalArgumentException before anything is stored.
        require(proof.structurallyValid) { "Preuve Lume Auto incomplète ou invalide" }
        val updated = boundedNativeLumeAutoProofs(loadAll(), proof)
        val value = JSONArray()
        updated.forEach { value.put(it.toJson()) }
        // apply writes asynchronously, so a failed disk write is not reported to the caller.
        preferences.edit().putString(storageKey, value.toString()).apply()
    }

    fun clear() {
        preferences.edit().remove(storageKey).apply()
    }

    companion object {
        const val STORAGE_KEY = "lume_auto_proofs_v2"
    }
}
