/*
 * Stores session preferences per scope in SharedPreferences, as encoded strings under the prefix
 * plus the scope's storage id, along with a newline-separated index of saved ids. `resolve` layers
 * a scope's own override over the parent scope's profile, for application-specific scopes, and
 * then over the caller's fallback, and reports where the value came from. `load` wraps `resolve`.
 * Every write goes through `saveLocked`, which bounds the index and deletes dropped profiles in
 * the same commit. The lock lives in the companion, so all store instances share it;
 * non-persisting usages never touch storage.
 */
package cloud.miridex.lume

import android.content.SharedPreferences

internal class AndroidSessionPreferencesStore(
    private val preferences: SharedPreferences,
) {
    fun load(
        scope: AndroidSessionPreferenceScope,
        fallback: AndroidSessionPreferences,
    ): AndroidSessionPreferences {
        if (!scope.usage.persists) return fallback
        // Any exception thrown while resolving, such as `getString` hitting a non-string value,
        // yields the fallback instead of propagating.
        return runCatching { resolve(scope, fallback).effective }.getOrDefault(fallback)
    }

    /**
     * Returns the fallback as both the effective and inherited value for non-persisting usages.
     */
    fun resolve(
        scope: AndroidSessionPreferenceScope,
        fallback: AndroidSessionPreferences,
    ): AndroidProfileResolution = synchronized(writeLock) {
        if (!scope.usage.persists) {
            return AndroidProfileResolution(
                effective = fallback,
                inherited = fallback,
                hasOverride = false,
                invalidOverride = false,
                provenance = "Diagnostic non mémorisé",
            )
        }
        val overrideKey = "$PROFILE_KEY_PREFIX${scope.storageId}"
        val storedOverride = preferences.getString(overrideKey, null)
        // Toute ligne brute présente compte comme override actif, qu'elle soit décodable ou non ;
        // une ligne indécodable est signalée comme invalide sans être effacée ici.
        val decodedOverride = AndroidSessionPreferenceCodec.decode(storedOverride)
        // An undecodable parent row is treated as absent, so `inherited` drops to the fallback.
        val inheritedFromParent = if (scope.isApplicationSpecific) {
            AndroidSessionPreferenceCodec.decode(preferences.getString("$PROFILE_KEY_PREFIX${scope.parent.storageId}", null))
        } else {
            null
        }
        val inherited = inheritedFromParent ?: fallback
        return AndroidProfileResolution(
            effective = decodedOverride ?: inherited,
            inherited = inherited,
            hasOverride = storedOverride != null,
            invalidOverride = storedOverride != null && decodedOverride == null,
            provenance = when {
                decodedOverride != null && scope.isApplicationSpecific -> "Profil enregistré pour cette application sur ce PC"
                decodedOverride != null -> "Profil enregistré pour ce PC et cet usage"
                inheritedFromParent != null -> "Hérité du profil de ce PC et cet usage"
                else -> "Hérité des valeurs locales de cette installation"
            },
        )
    }

    /**
     * Unlike `save`, this throws `IllegalArgumentException` for a non-persisting usage and
     * `IllegalStateException` when the commit reports failure.
     */
    fun saveConfirmed(
        scope: AndroidSessionPreferenceScope,
        value: AndroidSessionPreferences,
    ) {
        require(scope.usage.persists)
        synchronized(writeLock) {
            check(saveLocked(scope, value)) { "Enregistrement local non confirmé" }
        }
    }

    /**
     * After removal, `resolve` returns the parent profile or the fallback; the index is rewritten
     * without this id and without blank lines.
     */
    fun removeOverrideConfirmed(scope: AndroidSessionPreferenceScope) {
        require(scope.usage.persists)
        synchronized(writeLock) {
            val index = preferences.getString(INDEX_KEY, "").orEmpty()
                .lineSequence()
                .filter { it.isNotBlank() && it != scope.storageId }
                .toList()
            check(
                preferences
                    .edit()
                    .remove("$PROFILE_KEY_PREFIX${scope.storageId}")
                    .putString(INDEX_KEY, index.joinToString("\n"))
                    .commit(),
            ) { "Suppression locale non confirmée" }
        }
    }

    /**
     * Returns true without writing for non-persisting usages, and false when the commit fails or
     * anything throws.
     */
    fun save(
        scope: AndroidSessionPreferenceScope,
        value: AndroidSessionPreferences,
    ): Boolean {
        if (!scope.usage.persists) return true
        return runCatching {
            synchronized(writeLock) {
                saveLocked(scope, value)
            }
        }.getOrDefault(false)
    }

    private fun saveLocked(
        scope: AndroidSessionPreferenceScope,
        value: AndroidSessionPreferences,
    ): Boolean {
        // An absent index reads as an empty list.
        val index = preferences.getString(INDEX_KEY, "").orEmpty()
            .lineSequence()
            .filter { it.isNotBlank() }
            .toList()
        // Any indexed id that `boundedAndroidSessionProfileIds` does not retain lands in
        // `removed`.
        val retained = boundedAndroidSessionProfileIds(index, scope.storageId)
        val removed = index.filter { it !in retained }
        val editor = preferences
            .edit()
            .putString("$PROFILE_KEY_PREFIX${scope.storageId}", AndroidSessionPreferenceCodec.encode(value))
            .putString(INDEX_KEY, retained.joinToString("\n"))
        // Les profils sortis de l'index borné sont supprimés.
        removed.forEach { oldId -> editor.remove("$PROFILE_KEY_PREFIX$oldId") }
        // `commit` writes synchronously and returns whether the edit was persisted, which the
        // confirmed variants depend on.
        return editor.commit()
    }

    companion object {
        private const val PROFILE_KEY_PREFIX = "session_profile_v1_"
        private const val INDEX_KEY = "session_profile_v1_index"
        /**
         * Held in the companion, so one lock serializes every instance in the process.
         */
        private val writeLock = Any()
    }
}
